package com.renreria.impl.other.util.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static reflection helpers. Both caches are keyed by class name, a dot and the member name, such
 * as "my.sub.XTimer.count", and their lookups lock on the map itself.
 */
public class Reflector
{
	/** constructor **/
	private Reflector()
	{

	}

	/** field cache **/
	protected static final HashMap<String,Field> fieldmap=new HashMap<String,Field>();
	/** method cache **/
	protected static final HashMap<String,Method> methodmap=new HashMap<String,Method>();
	/**
	 * set field values of the object from the map, keyed by field name<br>
	 * - if map's key is not same as field, method will skip it.<br><br>
	 *
	 * @param obj
	 * @param map
	 * @return effects
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static int setValueByMap(Object obj, Map<String,Object> map) throws IllegalArgumentException, IllegalAccessException
	{
		/** check not empty **/
		if(map==null||map.size()==0) return 0;

		/** field count **/
		int count=0;


		/** get object class instance to get field **/
		Class clazz=obj.getClass();

		/** loop for all pairs inside the map **/
		for(Map.Entry<String,Object> entry:map.entrySet())
		{
			/** get key so we could get field **/
			String fieldname=entry.getKey();

			/** get field **/
			Field field=Reflector.brutalGetField(clazz, fieldname);

			/** if field is invalid **/
			if(field==null) continue;

			/** set value to object **/
			field.set(obj, entry.getValue());
			// Values are set as given, including null. A value of the wrong type, or null for a
			// primitive field, makes Field.set throw IllegalArgumentException. That stops the
			// loop, and fields set before it keep their new values.
			count++;
		}

		// Counts only keys that matched a field in the class or a superclass; unmatched keys are
		// skipped without error. obj must not be null once the map is non-empty.
		return count;
	}
	/**
	 * automatic injection by map that only contains the class pathes of component<br>
	 * fields whose key is not inside the map are skipped.<br><br>
	 *
	 * @param prefix				the prefix like "$"
	 * @param suffix				the suffix like "#" or ":id"
	 * @param clazz					class whose declared fields are injected
	 * @param obj 					object to be checked for field
	 * @param fieldtypes			type mapped by [prefix+field name+suffix,class name]
	 * @param ctor_args			 	constructor arguments, may be null
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings({ "rawtypes","unchecked" })
	public static void injectionByMap(String prefix,String suffix,Class clazz,Object obj,Map fieldtypes,Object[] ctor_args) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		/** argument null handle **/
		if(prefix==null) prefix="";
		// Null affixes become empty, so the key is then just the field name. With prefix "$" and
		// suffix "#", field "timer" is looked up as "$timer#". Only fields declared on clazz
		// itself are considered, not inherited ones.
		if(suffix==null) suffix="";


		/** class[] for constructor which has parameters **/
		Class[] ctor_args_types=null;

		/** if you want to construct parameterized type object **/
		if(ctor_args!=null)
		{
			/** new Class[] **/
			ctor_args_types=new Class[ctor_args.length];
			/** construct params **/
			for(int i=0;i<ctor_args.length;i++)
			{
				// Parameter types come from the runtime classes of the arguments, so a null
				// argument throws NullPointerException. getDeclaredConstructor needs an exact type
				// match: an Integer argument does not find a constructor taking int or Number.
				ctor_args_types[i]=ctor_args[i].getClass();
			}
		}


		/** get declared fields of the class **/
		Field[] fields=clazz.getDeclaredFields();

		/** traverse the field for target object **/
		for(int i=0;i<fields.length;i++)
		{

			/** we use first key to get the value by map **/
			/** get field name **/
			String key=prefix.concat(fields[i].getName()).concat(suffix);
			/** get class **/
			String classname=(String)fieldtypes.get(key);
			/** go next if not inside map **/
			if(classname==null) continue;

			/** get field class type **/
			Class fieldtype=Class.forName(classname);
			/** make field field settable **/
			fields[i].setAccessible(true);

			/** new instance **/
			Object instance=null;
			// Any failure of the first attempt, including a missing matching constructor or an
			// exception thrown by it, falls back to the no-arg constructor. If that also fails,
			// its exception propagates.
			try
			{
				/** get instance for constructor argument object;s field **/
				if(ctor_args==null)
				{
					// Needs a no-arg constructor reachable from here; every matched field gets its
					// own fresh instance.
					instance=fieldtype.newInstance();
				}
				else
				{
					Constructor ctor=fieldtype.getDeclaredConstructor(ctor_args_types);
					// Lets private constructors be used as well.
					ctor.setAccessible(true);
					instance=ctor.newInstance(ctor_args);
				}
			}
			catch(Exception exception)
			{
				/** if we got an exception but try to default new Instance **/
				instance=fieldtype.newInstance();
			}

			/** set field value **/
			fields[i].set(obj,instance);
		}
	}




	/**
	 * [brute_force] method<br>
	 * get field from matched class,<br>
	 * field name point to is only one leaf node,<br>
	 * if field is not declared,<br>
	 * method will try to find in parent<br><br>
	 *
	 * @param clazz
	 * @param fieldname
	 * @return field
	 */
	public static Field brutalGetField(Class<?> clazz,String fieldname)
	{
		/** full-name of field **/
		String fieldpath=clazz.getName().concat(".").concat(fieldname);


		/** get cache **/
		Field field=fieldmap.get(fieldpath);
		/** return if cache exists **/
		if(field!=null) return field;


		/** make sequential from concurrency **/
		synchronized (fieldmap)
		{
			/** get cache again **/
			field=fieldmap.get(fieldpath);
			/** return if cache exists which placed by another thread **/
			if(field!=null) return field;



			/** loop for parent's class to get field which is not declared in child class **/
			while(clazz!=Object.class)
			{
				// Searches from clazz up through its superclasses, stopping before Object; if no
				// class declares the name, field stays null.
				try
				{
					// getDeclaredField throws NoSuchFieldException when this class does not
					// declare the name; the catch then moves on to the superclass.
					field=clazz.getDeclaredField(fieldname);
					// Makes private and protected fields readable and writable through this Field.
					field.setAccessible(true);
					// The first match wins, so a subclass field hides a superclass field with the
					// same name.
					break;
				}
				catch(Exception ex)
				{
					/** traverse to parent **/
					clazz=clazz.getSuperclass();
				}
			}
		}


		/** get field, may be null **/
		return field;
	}
	/**
	 * [brute_force] method<br>
	 * get field from matched class,<br>
	 * and its super class lookup.<br><br>
	 *
	 * @param clazz
	 * @return field
	 */
	public static Field[] brutalGetAllFields(Class<?> clazz)
	{
		/** current field count **/
		int fieldcount=0;
		/** all field arraylist **/
		List<Field[]> fieldlist=new ArrayList<Field[]>();


		/** loop for parent's class to get field which is not declared in child class **/
		while(clazz!=Object.class)
		{
			/** get declared and add to array **/
			Field[] declares=clazz.getDeclaredFields();
			/** increasing **/
			fieldcount+=declares.length;
			/** add **/
			fieldlist.add(declares);


			/** traverse to parent **/
			clazz=clazz.getSuperclass();
		}


		/** result array **/
		int n=0;
		// Sized from the totals of the first pass. The class's own fields come first, then each
		// superclass up to but not including Object. A child with 2 fields and a parent with 3
		// give length 5, with the child at 0-1 and the parent at 2-4.
		Field[] fields=new Field[fieldcount];

		/** loop to get values from field[][]arrays **/
		for(Field[] somefields:fieldlist)
		{
			/** for now traverse to next **/
			for(int i=0;i<somefields.length;i++)
			{
				/** make field[] sequenced **/
				fields[n]=somefields[i];
				/** set accessable **/
				fields[n].setAccessible(true);
				// After both loops n equals fieldcount, so no slot is left null.
				n++;
			}
		}


		/** return fields **/
		return fields;
	}


	/**
	 * <pre>it mean is this method support you to getting<br>
	 * value of object's deeper structure like this:""child.subchild.subsubchild.value"".
	 * @param obj
	 * @param expression
	 * @return value
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object brutalRecursiveGet(Object obj,String expression) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		/** no problem **/
		if(expression.length()==0) return obj;
		/** handle user mistake useful **/
		if(expression.charAt(0)=='.') expression=expression.substring(1);

		/** existing '.'?								**/
		int dotindex=expression.indexOf('.');
		/** have one at least, adjust object deepener 	**/
		if(dotindex>0)
		{
			/** next child **/
			obj=Reflector.brutalGet(obj, expression.substring(0,dotindex));

			/** checking object is valid here 			**/
			if(obj==null) return null;

			/** if it's not last, but go 				**/
			return Reflector.brutalRecursiveGet(obj,expression.substring(dotindex+1));
		}
		else
		{
			/** try to get value then, may be throws an exception if not exist 	**/
			return Reflector.brutalGet(obj, expression);
		}
	}

	/**
	 * constraints: using '.' to split object relationship, using '[]' to get elements from list<br>
	 * once a time. but this method only can get one thing but not actually recursive to invoke<br>
	 * get method, so use this method to replace '.' to '[]' it will hurts you.<br><br>
	 *
	 * @param obj
	 * @param expression
	 * @return value
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings("unchecked")
	public static Object brutalGet(Object obj,String expression) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		/** empty expression returns the object itself 	**/
		if(expression.length()==0) return obj;

		/** [object concept][stringfiy concept][array blueprint concept] resolver 		**/
		int sbrace=expression.indexOf('[');

		/** no special object character 										**/
		if(sbrace<0)
		{
			/** map aime get **/
			if(obj instanceof Map) return ((Map<String,Object>)obj).get(expression);

			/** field instance is return by field name aim								**/
 			Field field=Reflector.brutalGetField(obj.getClass(), expression);
 			/** error when occur invocation reflection to into field						*/
 			if(field==null) throw new NoSuchFieldException(expression);

 			/** get value from field object 											*/
 			return field.get(obj);
		}
		else if(sbrace>0)
		{
			/** get upper layer object value 					**/
			obj=Reflector.brutalGet(obj, expression.substring(0,sbrace));

			/** checking upper layer object is valid 			**/
			if(obj==null) return null;

			/** return to this method without upper prefix 		**/
			return Reflector.brutalGet(obj, expression.substring(sbrace));
		}



		/** expression starting '[' but not ending ']', invalid 			*/
		int ebrace=expression.indexOf(']',1);

		/** check balanced **/
		if(ebrace<0)
		{
			/** unbalanced **/
			throw new IllegalArgumentException("invalid expression "+expression);
		}



		/** know the content of '[]' 										*/
		String bracecontent=expression.substring(1, ebrace);

		/** objet blueprint aim **/
		if(obj instanceof Map) return Reflector.brutalGet(((Map<String,Object>)obj).get(bracecontent),expression.substring(ebrace+1));


		/** convert content to integer, that thing can be exists because of invalid input 	*/
		Integer i=Integer.parseInt(bracecontent);

		/** get field object 												*/
		if(obj instanceof List) return Reflector.brutalGet(((List<Object>)obj).get(i),expression.substring(ebrace+1));


		/** using ordinary array aim 					*/
		if(obj.getClass().isArray()) return Reflector.brutalGet(Array.get(obj, i), expression.substring(ebrace+1));


		/** dead end 														*/
		return null;
	}
	/**
	 * <pre>recursively setting value - it means you can set the deep element<br>
	 * like [xx.xx.xx[xx]] or even [xx[xx][xx].xx]<br>
	 * something like this scheme.<br><br>
	 *
	 * @param obj
	 * @param value
	 * @param expression
	 * @return old value
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object brutalRecursiveSet(Object obj,Object value,String expression) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		/** no problem **/
		if(expression.length()==0) return obj;
		/** handle user mistake useful **/
		if(expression.charAt(0)=='.') expression=expression.substring(1);


		/** existing '.'?								**/
		int firstdotindex=expression.indexOf('.');
		/** have one at least, adjust object deepener 	**/
		if(firstdotindex>0)
		{
			/** first dot index just first **/
			int lastdotindex=expression.lastIndexOf('.');

			/** substring position **/
			int position=0;


			/** loop for getting objects from expression by '.' **/
			do
			{
				/** get value for next **/
				obj=Reflector.brutalGet(obj, expression.substring(position,firstdotindex));

				/** check is valid **/
				if(obj==null) return null;


				/** check is last loop and set to **/
				if(firstdotindex==lastdotindex) return Reflector.brutalSet(obj, value, expression.substring(firstdotindex+1));

				/** still looping for next element **/
				position=firstdotindex+1;
				// Each pass reads the segment before the next dot. For "a.b.c", the first pass
				// reads "a" and the next dot is at 3, which is the last one. The second pass then
				// reads "b" and calls brutalSet on it with "c". An empty segment, as in "a..b",
				// reads as the object itself.
				firstdotindex=expression.indexOf('.',position);
			}
			while(firstdotindex>0);

			/** unreached area **/
			return null;
		}
		else
		{
			// No dot after the optional leading one: a single field name or a bracket expression
			// such as "list[0]", handled directly by brutalSet.
			return Reflector.brutalSet(obj, value, expression);
		}
	}
	/**
	 * recursive setting method aim, one or deep-leaf structure which named like this<br>
	 * <pre>[listfieldname[0].key]<br><br>
	 *
	 * @param obj
	 * @param value
	 * @param expression
	 * @return old value
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings("unchecked")
	public static Object brutalSet(Object obj,Object value,String expression) throws NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{

		/** temp object point to old value 							*/
		Object oldvalue=null;

		/** nothing to set for an empty expression 							**/
		if(expression.length()==0) return null;


		/** [object concept][stringfiy concept] resolver 		**/
		int sbrace=expression.indexOf('[');

		/** no special object character 										**/
		if(sbrace<0)
		{
			/** map aime set **/
			if(obj instanceof Map) return ((Map<String,Object>)obj).put(expression, value);

			/** field instance is return by field name aim								**/
 			Field field=Reflector.brutalGetField(obj.getClass(), expression);
 			/** error when occur invocation reflection to into field						*/
 			if(field==null) throw new NoSuchFieldException("");


 			/** get old value from storage 												*/
 			oldvalue=field.get(obj);
 			/** set new value into storage 												*/
 			field.set(obj, value);
		}
		else if(sbrace>0)
		{
			/** get upper layer object value 					**/
			obj=Reflector.brutalGet(obj, expression.substring(0,sbrace));

			/** checking upper layer object is valid 			**/
			if(obj==null) return null;


			/** return to this method without upper prefix 		**/
			return Reflector.brutalSet(obj, value, expression.substring(sbrace));
		}
		else
		{
			/** expression starting '[' but not ending ']', invalid 			*/
			int ebrace=expression.indexOf(']',1);

			/** check balanced **/
			if(ebrace<0)
			{
				/** unbalanced **/
				throw new IllegalArgumentException("invalid expression "+expression);
			}



			/** calculate the last '[' **/
			int lbrace=expression.lastIndexOf('[');


			/** define the content **/
			String content=null;


			/** this element is processable element **/
			if(lbrace==sbrace)
			{
				/** know the content of '[]' 										*/
				content=expression.substring(1, ebrace);
			}
			/** if it's not the last element of the deep-leaf structure **/
			else
			{
				/** get all element before the last **/
				obj=Reflector.brutalGet(obj, expression.substring(0,lbrace));

				/** invalid position **/
				if(obj==null) return null;


				/** resolve the meaning **/
				content=expression.substring(lbrace+1, expression.lastIndexOf(']'));
			}


			/** get obj list **/
			if(obj instanceof Map)
			{
				/** get old **/
				oldvalue=((Map<String,Object>)obj).get(content);

				/** set new value **/
				((Map<String,Object>)obj).put(content, value);
			}
			/** default array **/
			else
			{
				/** convert content to integer, that thing can be exists because of invalid input 	*/
				Integer i=Integer.parseInt(content);

				/** get field object 												*/
				if(obj instanceof List)
				{
					/** get old value **/
					oldvalue=((List<Object>)obj).get(i);

					/** set **/
					((List<Object>)obj).set(i, value);
				}
				else if(obj.getClass().isArray())
				{
					/** get old value for arrays **/
					oldvalue=Array.get(obj,i);

					/** use java reflect array to set **/
					Array.set(obj, i, value);
				}
			}
		}


		/** get return value 									**/
		return oldvalue;
	}


	/**
	 * [brute_force] method<br>
	 * get method from matched class,<br>
	 * method name point to is only one leaf node,<br>
	 * if method is not declared,<br>
	 * method will try to find in parent<br><br>
	 *
	 * @param clazz
	 * @param methodname
	 * @return method
	 */
	public static Method brutalGetMethod(Class<?> clazz,String methodname)
	{
		/** full-name of method **/
		String methodpath=clazz.getName().concat(".").concat(methodname);


		/** get cache **/
		Method method=methodmap.get(methodpath);
		/** return if cache exists **/
		if(method!=null) return method;


		/** make sequential from concurrency **/
		synchronized (methodmap)
		{
			/** get cache again **/
			method=methodmap.get(methodpath);
			/** return if cache exists which placed by another thread **/
			if(method!=null) return method;



			/** loop for parent's class to get method which is not declared in child class **/
			while(clazz!=null&&clazz!=Object.class)
			{
				// Matches by name only, ignoring parameter types. Within one class, which overload
				// is returned follows the order of getDeclaredMethods, and that order is
				// unspecified. If reading a class's methods throws, that class is skipped. An
				// interface has a null superclass, which ends the search.
				try
				{
					/** get declared methods **/
					Method[] methods=clazz.getDeclaredMethods();

					/** loop methods **/
					for(int i=0;i<methods.length;i++)
					{
						/** get for next loop for name **/
						if(!methods[i].getName().equals(methodname)) continue;

						/** get method from **/
						method=methods[i];
						/** set accessable **/
						method.setAccessible(true);
						/** return **/
						return method;
					}

					/** not declared here, traverse to parent **/
					clazz=clazz.getSuperclass();
				}
				catch(Exception ex)
				{
					/** traverse to parent **/
					clazz=clazz.getSuperclass();
				}
			}
		}


		/** get method, may be null **/
		return method;
	}

	/**
	 * recursive invoke by expression, currently always returns null.
	 *
	 * @param obj
	 * @param expression
	 * @return returnval
	 */
	public static Object brutalRecursiveInvoke(Object obj,String expression)
	{
		return null;
	}

	/**
	 * invoke by expression, currently always returns null.
	 *
	 * @param obj
	 * @param expression
	 * @return returnval
	 */
	public static Object brutalInvoke(Object obj,String expression)
	{
		return null;
	}
}
