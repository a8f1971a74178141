/*
 * Orders Class objects alphabetically by simple name, ignoring package; getClassListByInterface
 * uses it to sort its result.
 */
package com.renreria.util.reflect;

import java.util.Comparator;

class ComparatorClass
	      implements Comparator
	    {
	      public int compare(Object arg0, Object arg1)
	      {
	        Class class1 = (Class)arg0;
	        Class class2 = (Class)arg1;
	        return class1.getSimpleName().compareTo(class2.getSimpleName());
	      }
	    }
