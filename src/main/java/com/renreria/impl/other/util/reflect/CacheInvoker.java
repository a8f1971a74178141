package com.renreria.impl.other.util.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * helper for invoking a method by its invoke path,<br>
 * that like "my.sub.XTimer.execute".<br>
 * Method objects are looked up in a HashMap cache.<br><br>
 */
public class CacheInvoker
{
	/** constructor **/
	private CacheInvoker()
	{
		// Not meant to be instantiated; all members are static.
		;
	}

	/** invoke path cache **/
	public static final HashMap<String,Method> invokepathes=new HashMap<String,Method>();

	/**
	 * get invoke path's method and try to invoke it on the given object.
	 *
	 * @param invokepath		invoke path like "my.sub.Xstatic.setE"
	 * @param obj 				the object you want for targeted
	 * @param invokeargs 		arguments for Method invoke as Object[];
	 * @return returnval 		the method's return value
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object invokeByPath(String invokepath,Object obj,Object ... invokeargs) throws
														NoSuchMethodException,
														IllegalAccessException,
														IllegalArgumentException,
														InvocationTargetException,
														ClassNotFoundException
	{
		/** get the cache **/
		Method method=invokepathes.get(invokepath);

		/** if method is not found in invokepathes **/
		if(method==null)
		{
			/** load the class of the invoke path and try to return the method **/
			method=registerInvokePath(invokepath);
			// Null means the cache holds no Method for this path after the lookup, so the caller
			// gets NoSuchMethodException with the path text in its message.
			if(method==null)
			{
				throw new NoSuchMethodException("invalid invoke path"+invokepath);
			}
		}

		/** do invoke **/
		return method.invoke(obj, invokeargs);
	}

	/**
	 * load the class the invoke path points to,<br>
	 * return the cached method object of the invoke path, may be null.<br><br>
	 *
	 * @param invokepath
	 * @return result
	 */
	public static Method registerInvokePath(String invokepath) throws ClassNotFoundException
	{
		/** method should be pointed to **/
		Method method=null;

		/** we should synchronized to load **/
		synchronized (invokepathes) {
			/** get the cache again **/
			method=invokepathes.get(invokepath);

			/** if method is not found in invokepathes **/
			if(method==null)
			{
				/** get last '.' in invokepath **/
				final int dotindex=invokepath.lastIndexOf('.');
				// The path needs at least one dot, since the text before the last dot is the class
				// name: "my.sub.XTimer.execute" gives class "my.sub.XTimer". Class.forName then
				// loads and initializes that class, or throws ClassNotFoundException if it does
				// not exist.
				if(dotindex<0)
				{
					/** given invoke path is invalid firstly **/
					throw new IllegalArgumentException("invalid invoke path "+invokepath);
				}


				/** split to get class name **/
				Class.forName(invokepath.substring(0,dotindex));
				method=invokepathes.get(invokepath);
			}
		}


		/** return the result **/
		return method;
	}
}
