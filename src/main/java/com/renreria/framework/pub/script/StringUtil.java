/*
 * Static wrapper over String.indexOf; a null source throws NullPointerException.
 */
package com.renreria.framework.pub.script;

public class StringUtil{

    public static int indexOf(String source, String target) {
        return source.indexOf(target);
    }



}
