/*
 * Reflection helpers for beans. They find the implementations of an interface by scanning the
 * class directories of a package, and list declared field and method names by exact modifier. They
 * also copy properties between beans through Commons BeanUtils, stamp audit fields from the HTTP
 * session, index lists by a field and describe changed fields. The field-based helpers share one
 * lookup built by getAllFieldsNameToMap, which maps each lowercased declared field name to its
 * real name. That map is cached in CacheService under "/bean/" plus the class name in the "system"
 * region, next to the BeanFieldDesc map under "/bean/ann/", so callers pass field keys in lower
 * case. Only fields declared on the given class itself are seen, not inherited ones.
 */
package com.renreria.util.reflect;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cache.CacheService;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.log4j.Logger;

public class ClassUtil {
	      private static Logger log = Logger.getLogger(ClassUtil.class);

	      /**
	       * Returns the classes in the interface's own package and its subpackages that implement
	       * or extend c, excluding c itself; a non-interface argument gives an empty list. Order
	       * follows HashSet iteration and is not defined.
	       */
	      public static List getClassListByInterface(Class c) {
	    	          List classList = new ArrayList();
	    	          if (c.isInterface()) {
	    	            String packageName = c.getPackage().getName();    
	    	            try {
	    	              // getClasses builds the whole set before any class is added, so a
	    	              // ClassNotFoundException or IOException leaves the list empty after
	    	              // logging.
	    	              Set<Class> allClass = getClasses(packageName);
	    	              Iterator it = allClass.iterator();
	    	              while (it.hasNext())
	    	              {
	    	                Class classes = (Class)it.next();
	    	                // isAssignableFrom keeps subinterfaces and abstract classes as well as
	    	                // concrete implementations.
	    	                if ((c.isAssignableFrom(classes)) && 
	    	                  (!c.equals(classes)))
	    	                {
	    	                  classList.add(classes);
	    	                }
	    	              }
	    	            }
	    	            catch (ClassNotFoundException e)
	    	            {
	    	              log.error(e.getMessage(), e);
	    	              e.printStackTrace();
	    	            }
	    	            catch (IOException e) {
	    	              log.error(e.getMessage(), e);
	    	              e.printStackTrace();
	    	            }
	    	          }
	    	          return classList;
	    	        }

	      /**
	       * Same search as the one-argument form but over packageName, where an empty string means
	       * c's own package, and the result is sorted by simple name.
	       */
	      public static List getClassListByInterface(Class c, String packageName) {
	    	          List classList = new ArrayList();
	    	          if (c.isInterface())
	    	          {
	    	            if ("".equals(packageName))
	    	              packageName = c.getPackage().getName();
	    	            try
	    	            {
	    	              Set<Class> allClass = getClasses(packageName);
	    	              Iterator it = allClass.iterator();
	    	              while (it.hasNext())
	    	              {
	    	                Class classes = (Class)it.next();
	    	                if ((c.isAssignableFrom(classes)) && 
	    	                  (!c.equals(classes)))
	    	                {
	    	                  classList.add(classes);
	    	                }
	    	              }
	    	            }
	    	            catch (ClassNotFoundException e)
	    	            {
	    	              log.error(e.getMessage(), e);
	    	              e.printStackTrace();
	    	            }
	    	            catch (IOException e) {
	    	              log.error(e.getMessage(), e);
	    	              e.printStackTrace();
	    	            }
	    	          }
	    	          // Sorting compares simple names only, so classes with the same simple name
	    	          // from different packages compare equal.
	    	          ComparatorClass comparatorClass = new ComparatorClass();
	    	          Collections.sort(classList, comparatorClass);
	    	          return classList;
	    	        }

	      /**
	       * Turns the package into a resource path, e.g. com.renreria.util becomes
	       * com/renreria/util, and gathers classes from each matching location found by the
	       * context class loader; the HashSet drops a class found under more than one location.
	       */
	      private static Set<Class> getClasses(String packageName)
	    	          throws ClassNotFoundException, IOException
	    	        {
	    	          ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
	    	          String path = packageName.replace('.', '/');
	    	          Enumeration<URL> resources = classLoader.getResources(path);
	    	          List<File> dirs = new ArrayList();

	    	          while (resources.hasMoreElements()) {
	    	            URL resource = resources.nextElement();
	    	            // Each URL's file part is treated as a local directory; findClasses
	    	            // returns nothing for one that does not exist on disk.
	    	            dirs.add(new File(resource.getFile()));
	    	          }
	    	          Set classes = new HashSet();
	    	          for (File directory : dirs) {
	    	            classes.addAll(findClasses(directory, packageName));
	    	          }
	    	          return classes;
	    	        }

	      /**
	       * Walks the directory recursively, extending the package name with each subdirectory
	       * name, and loads every .class file with Class.forName, which also initialises it; one
	       * class that cannot be loaded aborts the whole scan with ClassNotFoundException.
	       */
	      private static List<Class> findClasses(File directory, String packageName)
	    	          throws ClassNotFoundException
	    	        {
	    	          List<Class> classes = new ArrayList();
	    	          if (!directory.exists()) {
	    	            return classes;
	    	          }
	    	          File[] files = directory.listFiles();
	    	          for (File file : files) {
	    	            if (file.isDirectory()) {
	    	              // Checked only when assertions are enabled; a dotted directory name
	    	              // would produce an invalid package name.
	    	              assert (!file.getName().contains("."));
	    	              classes.addAll(findClasses(file, packageName + "." + file.getName()));
	    	            }
	    	            else if (file.getName().endsWith(".class")) {
	    	              // Cutting the six characters of ".class" turns Foo.class into
	    	              // packageName.Foo and Outer$Inner.class into packageName.Outer$Inner, so
	    	              // nested classes are included too.
	    	              classes.add(Class.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6)));
	    	            }
	    	          }
	    	          return classes;
	    	        }

	      /**
	       * Two passes over the declared fields: the first counts matches to size the array, the
	       * second fills it, so both must use the same test. The modifier must equal cmpModifier
	       * exactly, so with Modifier.PRIVATE a private static or private final field is not
	       * matched. Returns null when the class declares no fields, but an empty array when
	       * fields exist and none match.
	       */
	      private static String[] getFieldsName(Object obj, int cmpModifier)
	    	        {
	    	          String[] retValue = null;
	    	          Class objClass = obj.getClass();

	    	          Field[] fields = objClass.getDeclaredFields();
	    	          if ((fields == null) || (fields.length < 1)) {
	    	            return null;
	    	          }
	    	          int j = 0;
	    	          for (int i = 0; i < fields.length; 
	    	            ++i) {
	    	            int modifier = fields[i].getModifiers();
	    	            if (modifier == cmpModifier) {
	    	              ++j;
	    	            }
	    	          }
	    	          retValue = new String[j];
	    	          j = 0; for (int i = 0; i < fields.length; 
	    	            ++i) {
	    	            int modifier = fields[i].getModifiers();
	    	            if (modifier == cmpModifier)
	    	            {
	    	              retValue[j] = fields[i].getName();
	    	              ++j;
	    	            }
	    	          }
	    	          return retValue;
	    	        }

	      public static final String[] getPrivateFieldsName(Object obj)
	    	        {
	    	          return getFieldsName(obj, Modifier.PRIVATE);
	    	        }

	      public static final String[] getProtectedFieldsName(Object obj)
	    	        {
	    	          return getFieldsName(obj, Modifier.PROTECTED);
	    	        }

	      public static final String[] getPublicFieldsName(Object obj)
	    	        {
	    	          return getFieldsName(obj, Modifier.PUBLIC);
	    	        }

	      /**
	       * Names of all declared fields whatever their modifiers, in reflection order; null
	       * rather than an empty array when there are none.
	       */
	      public static final String[] getAllFieldsName(Object obj)
	    	        {
	    	          String[] retValue = null;
	    	          Class objClass = obj.getClass();

	    	          Field[] fields = objClass.getDeclaredFields();
	    	          if ((fields == null) || (fields.length < 1)) {
	    	            return null;
	    	          }
	    	          retValue = new String[fields.length];
	    	          for (int i = 0; i < fields.length; 
	    	            ++i) {
	    	            retValue[i] = fields[i].getName();
	    	          }
	    	          return retValue;
	    	        }

	      /**
	       * Builds, or reads from the cache, a map from lowercased field name to declared name,
	       * e.g. key username gives userName. An empty cached map counts as a miss, so a class
	       * with no fields is rescanned on each call. A cache lookup error is only logged and
	       * falls through to a rescan.
	       */
	      public static final <T> Map<String, String> getAllFieldsNameToMap(Class<T> objClass)
	    	        {
	    	          Map result = new HashMap();
	    	          Map ann = new HashMap();
	    	          Boolean isCache = Boolean.valueOf(false);
	    	          try {
	    	            Map cacheValue = (Map)CacheService.getCacheByKey("/bean/" + objClass.getName(), "system");
	    	            if ((cacheValue != null) && (!cacheValue.isEmpty())) {
	    	              isCache = Boolean.valueOf(true);
	    	              result = cacheValue;
	    	            }
	    	          }
	    	          catch (Exception e) {
	    	            log.error(e.getMessage());
	    	          }

	    	          if (!isCache.booleanValue()) {
	    	            Field[] fields = objClass.getDeclaredFields();
	    	            if ((fields != null) && (fields.length >= 1))
	    	              for (int i = 0; i < fields.length; 
	    	                ++i)
	    	                {
	    	                  // Two field names differing only in case share one key, and the
	    	                  // later one in reflection order wins.
	    	                  result.put(fields[i].getName().toLowerCase(), fields[i].getName());
	    	                  BeanFieldDesc beanFieldDesc = fields[i].getAnnotation(BeanFieldDesc.class);
	    	                  if (beanFieldDesc != null) {
	    	                    ann.put(fields[i].getName().toLowerCase(), beanFieldDesc);
	    	                  }
	    	                }
	    	            // Writing the annotation map here too lets getAllFieldsAnnToMap find it
	    	            // cached after this call; both entries are written even when empty.
	    	            CacheService.addCache("/bean/" + objClass.getName(), "system", result);
	    	            CacheService.addCache("/bean/ann/" + objClass.getName(), "system", ann);
	    	          }
	    	          return result;
	    	        }

	      /**
	       * Maps lowercased field name to its BeanFieldDesc, for annotated fields only, under the
	       * same cache key that getAllFieldsNameToMap fills. A class with no annotated fields
	       * yields an empty map, which is not treated as a hit, so it is rescanned on every call.
	       */
	      public static final <T> Map<String, BeanFieldDesc> getAllFieldsAnnToMap(Class<T> objClass)
	    	        {
	    	          Map ann = new HashMap();
	    	          Boolean isCache = Boolean.valueOf(false);
	    	          try {
	    	            Map cacheValue = (Map)CacheService.getCacheByKey("/bean/ann/" + objClass.getName(), "system");
	    	            if ((cacheValue != null) && (!cacheValue.isEmpty())) {
	    	              isCache = Boolean.valueOf(true);
	    	              ann = cacheValue;
	    	            }
	    	          }
	    	          catch (Exception e) {
	    	            log.error(e.getMessage());
	    	          }
	    	          if (!isCache.booleanValue()) {
	    	            Field[] fields = objClass.getDeclaredFields();
	    	            if ((fields != null) && (fields.length >= 1))
	    	              for (int i = 0; i < fields.length; 
	    	                ++i)
	    	                {
	    	                  BeanFieldDesc beanFieldDesc = fields[i].getAnnotation(BeanFieldDesc.class);
	    	                  if (beanFieldDesc != null) {
	    	                    ann.put(fields[i].getName().toLowerCase(), beanFieldDesc);
	    	                  }
	    	                }
	    	            CacheService.addCache("/bean/ann/" + objClass.getName(), "system", ann);
	    	          }
	    	          return ann;
	    	        }

	      /**
	       * Same count-then-fill passes as getFieldsName but over declared methods, with an
	       * optional name prefix. Null or empty means no prefix filter; otherwise the method must
	       * match the modifier exactly and start with prefix, e.g. prefix get picks getName but
	       * not isActive.
	       */
	      private static String[] getMethodsName(Object obj, int cmpModifier, String prefix)
	    	        {
	    	          String[] retValue = null;
	    	          Class objClass = obj.getClass();

	    	          Method[] methods = objClass.getDeclaredMethods();
	    	          if ((methods == null) || (methods.length < 1)) {
	    	            return null;
	    	          }
	    	          int j = 0;
	    	          for (int i = 0; i < methods.length; 
	    	            ++i) {
	    	            int modifier = methods[i].getModifiers();
	    	            if ((prefix == null) || (prefix.equals(""))) {
	    	              if (modifier == cmpModifier)
	    	                ++j;
	    	            }
	    	            else if ((modifier == cmpModifier) && 
	    	              (methods[i].getName().startsWith(prefix))) {
	    	              ++j;
	    	            }

	    	          }

	    	          retValue = new String[j];
	    	          j = 0; for (int i = 0; i < methods.length; 
	    	            ++i) {
	    	            int modifier = methods[i].getModifiers();
	    	            if ((prefix == null) || (prefix.equals(""))) {
	    	              if (modifier == cmpModifier)
	    	              {
	    	                retValue[j] = methods[i].getName();
	    	                ++j;
	    	              }
	    	            }
	    	            else if ((modifier == cmpModifier) && 
	    	              (methods[i].getName().startsWith(prefix)))
	    	            {
	    	              retValue[j] = methods[i].getName();
	    	              ++j;
	    	            }

	    	          }

	    	          return retValue;
	    	        }

	      public static final String[] getPrivateMethodsName(Object obj)
	    	        {
	    	          return getMethodsName(obj, Modifier.PRIVATE, null);
	    	        }

	      public static final String[] getProtectedMethodsName(Object obj)
	    	        {
	    	          return getMethodsName(obj, Modifier.PROTECTED, null);
	    	        }

	      public static final String[] getPublicMethodsName(Object obj)
	    	        {
	    	          return getMethodsName(obj, Modifier.PUBLIC, null);
	    	        }

	      public static final String[] filterPublicMethodsName(Object obj, String prefix)
	    	        {
	    	          return getMethodsName(obj, Modifier.PUBLIC, prefix);
	    	        }

	      /**
	       * Same selection as getMethodsName but returns the Method objects so callers can invoke
	       * them; null when the class declares no methods.
	       */
	      private static Method[] getMethods(Object obj, int cmpModifier, String prefix)
	    	        {
	    	          Method[] retMethod = null;
	    	          Class objClass = obj.getClass();

	    	          Method[] methods = objClass.getDeclaredMethods();
	    	          if ((methods == null) || (methods.length < 1)) {
	    	            return null;
	    	          }
	    	          int j = 0;
	    	          for (int i = 0; i < methods.length; 
	    	            ++i) {
	    	            int modifier = methods[i].getModifiers();
	    	            if ((prefix == null) || (prefix.equals(""))) {
	    	              if (modifier == cmpModifier)
	    	                ++j;
	    	            }
	    	            else if ((modifier == cmpModifier) && 
	    	              (methods[i].getName().startsWith(prefix))) {
	    	              ++j;
	    	            }

	    	          }

	    	          retMethod = new Method[j];
	    	          j = 0; for (int i = 0; i < methods.length; 
	    	            ++i) {
	    	            int modifier = methods[i].getModifiers();
	    	            if ((prefix == null) || (prefix.equals(""))) {
	    	              if (modifier == cmpModifier)
	    	              {
	    	                retMethod[j] = methods[i];
	    	                ++j;
	    	              }
	    	            }
	    	            else if ((modifier == cmpModifier) && 
	    	              (methods[i].getName().startsWith(prefix)))
	    	            {
	    	              retMethod[j] = methods[i];
	    	              ++j;
	    	            }

	    	          }

	    	          return retMethod;
	    	        }

	      public static final Method[] getPrivateMethods(Object obj, String prefix)
	    	        {
	    	          return getMethods(obj, Modifier.PRIVATE, prefix);
	    	        }

	      public static final Method[] getProtectedMethods(Object obj, String prefix)
	    	        {
	    	          return getMethods(obj, Modifier.PROTECTED, prefix);
	    	        }

	      public static final Method[] getPublicMethods(Object obj, String prefix)
	    	        {
	    	          return getMethods(obj, Modifier.PUBLIC, prefix);
	    	        }

	      /**
	       * Copies each field found in both beans by lowercase name, so fromObj.userName reaches
	       * toObject.username, unless exclude names it. Values go through BeanUtils.getProperty as
	       * strings, and copyProperty converts them to the target type. A shared field without a
	       * readable or writable property makes BeanUtils throw, and the exception reaches the
	       * caller. Returns the same toObject it was given.
	       */
	      public static <T> T CopyBean(Object fromObj, T toObject, String[] exclude)
	    	        throws Exception
	    	      {
	    	          CaseInsensitiveMap excludeMap = new CaseInsensitiveMap(StringUtil.getMapFromArray(exclude));
	    	          Map<String, String> fromObjfieldNames = getAllFieldsNameToMap(fromObj.getClass());
	    	          Map<String, String> toObjectfieldNames = getAllFieldsNameToMap(toObject.getClass());
	    	          Set<String> fromObjKeys = fromObjfieldNames.keySet();
	    	          for (String fromObjKey : fromObjKeys) {
	    	            // excludeMap ignores case, so excluding USERNAME also skips userName.
	    	            if ((toObjectfieldNames.get(fromObjKey) != null) && 
	    	              (excludeMap.get(fromObjKey) == null)) {
	    	              BeanUtils.copyProperty(toObject, toObjectfieldNames.get(fromObjKey), 
	    	                BeanUtils.getProperty(fromObj, fromObjfieldNames.get(fromObjKey)));
	    	            }

	    	          }

	    	          return toObject;
	    	        }

	      /**
	       * Stamps audit fields from the session attribute userSession; no request parameters are
	       * read. Without that attribute the entity is returned unchanged.
	       */
	      public static Object CopyBeanFromRequest(Object entity, HttpServletRequest request)
	    	        throws Exception
	    	      {
	    	          Map<String, String> objfieldNames = getAllFieldsNameToMap(entity.getClass());
	    	          // request.getSession() creates a session when none exists yet.
	    	          UserSession userSession = (UserSession)request.getSession().getAttribute("userSession");
	    	          if (userSession != null) {
	    	            // Keys are lowercase field names, so only a field whose name lowercases to
	    	            // exactly oper_user_id_ (and likewise below) is set. The user, name and
	    	            // time fields are overwritten whether or not they already hold a value.
	    	            if (objfieldNames.get("oper_user_id_") != null) {
	    	              BeanUtils.copyProperty(entity, objfieldNames.get("oper_user_id_"), userSession.getUserId());
	    	            }
	    	            if (objfieldNames.get("update_user_id_") != null) {
	    	              BeanUtils.copyProperty(entity, objfieldNames.get("update_user_id_"), userSession.getUserId());
	    	            }
	    	            if (objfieldNames.get("oper_user_name_") != null) {
	    	              BeanUtils.copyProperty(entity, objfieldNames.get("oper_user_name_"), userSession.getUserName());
	    	            }
	    	            if (objfieldNames.get("update_user_name_") != null) {
	    	              BeanUtils.copyProperty(entity, objfieldNames.get("update_user_name_"), userSession.getUserName());
	    	            }
	    	            if (objfieldNames.get("oper_time_") != null) {
	    	              BeanUtils.copyProperty(entity, objfieldNames.get("oper_time_"), DateUtils.getCurrentDateTime());
	    	            }
	    	            if (objfieldNames.get("update_time_") != null) {
	    	              BeanUtils.copyProperty(entity, objfieldNames.get("update_time_"), DateUtils.getCurrentDateTime());
	    	            }
	    	            // The organisation id comes from the session only when the current value
	    	            // is null or empty, so an id already on the entity is kept.
	    	            if (objfieldNames.get("organid_") != null) {
	    	              String organId = BeanUtils.getProperty(entity, objfieldNames.get("organid_"));
	    	              if ((organId == null) || (organId.equals(""))) {
	    	                BeanUtils.copyProperty(entity, objfieldNames
	    	                  .get("organid_"), userSession.getUserOrganId());
	    	              }
	    	            }
	    	          }

	    	          return entity;
	    	        }

	      /**
	       * Collects the string value of keyField from each entity. keyField must be the
	       * lowercased field name, e.g. userid for userId, because it is looked up in the
	       * lowercase map. Field names come from the first element's class, duplicate values
	       * collapse to one, and an empty list gives an empty set.
	       */
	      public static <T> Set<String> getFieldSetFromList(List<T> entitys, String keyField)
	    	        throws Exception
	    	      {
	    	          Set data = new HashSet();
	    	          if (entitys.size() > 0) {
	    	            Map<String, String> objfieldNames = getAllFieldsNameToMap(entitys.get(0).getClass());
	    	            for (Iterator it = entitys.iterator(); it.hasNext(); ) { Object entity = it.next();
	    	              data.add(BeanUtils.getProperty(entity, objfieldNames.get(keyField)));
	    	            }
	    	          }
	    	          return data;
	    	        }

	      /**
	       * Indexes entities by the string form of keyField, given in lower case as in
	       * getFieldSetFromList; an empty list gives an empty map.
	       */
	      public static <T> Map<String, T> getBeanMapFromList(List<T> entitys, String keyField)
	    	        throws Exception
	    	      {
	    	          Map data = new HashMap();
	    	          if (entitys.size() > 0) {
	    	            Map<String, String> objfieldNames = getAllFieldsNameToMap(entitys.get(0).getClass());
	    	            for (T entity : entitys) {
	    	              // Entities sharing a key value replace earlier ones, so the last in list
	    	              // order is kept.
	    	              data.put(BeanUtils.getProperty(entity, objfieldNames.get(keyField)), entity);
	    	            }
	    	          }
	    	          return data;
	    	        }

	      /**
	       * Lists each change in fields annotated with isLog true, reading both beans with the
	       * field names of newBean's class. Returns an empty string when either bean is null or
	       * nothing changed. Field order follows HashMap iteration and is not defined.
	       */
	      public static <T> String getCompareValue(T oldBean, T newBean, String showValue)
	    	        throws Exception
	    	      {
	    	          StringBuffer result = new StringBuffer();
	    	          if ((oldBean == null) || (newBean == null)) {
	    	            return "";
	    	          }
	    	          Map objFieldNames = getAllFieldsNameToMap(newBean.getClass());
	    	          Map annFieldNames = getAllFieldsAnnToMap(newBean.getClass());

	    	          Set fieldKeys = annFieldNames.keySet();

	    	          for (Iterator it = fieldKeys.iterator(); it.hasNext(); ) { Object fieldKey = it.next();
	    	            BeanFieldDesc beanFieldDesc = (BeanFieldDesc)annFieldNames.get(fieldKey);
	    	            if (beanFieldDesc.isLog())
	    	            {
	    	              // Both values are read as strings and passed through
	    	              // StringUtil.showNull, so two values with the same text count as
	    	              // unchanged.
	    	              String oldValue = StringUtil.showNull(BeanUtils.getSimpleProperty(oldBean, (String)objFieldNames.get(fieldKey)));
	    	              String newValue = StringUtil.showNull(BeanUtils.getSimpleProperty(newBean, (String)objFieldNames.get(fieldKey)));

	    	              if (!oldValue.equals(newValue)) {
	    	                if ((showValue == null) || (showValue.equals(""))) {
	    	                  // Example: chDbName 姓名, old A and new B give 【[姓名]由[A]改为[B]】;
	    	                  // entries are appended one after another with no separator.
	    	                  result.append("【[" + beanFieldDesc.chDbName() + "]由[" + oldValue + "]改为[" + newValue + "]】");
	    	                }
	    	                else {
	    	                  // With showValue given, field details are dropped and 【showValue】 is
	    	                  // appended once per changed field, so two changes give it twice.
	    	                  result.append("【" + showValue + "】");
	    	                }
	    	              }
	    	            }
	    	          }
	    	          return result.toString();
	    	        }

	      /**
	       * Passes null for showValue, so the detailed per-field format is used.
	       */
	      public static <T> String getCompareValue(T oldBean, T newBean)
	    	        throws Exception
	    	      {
	    	          return getCompareValue(oldBean, newBean, null);
	    	        }
}
