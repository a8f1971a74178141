/*
 * Converts between JSON text and plain Java maps and lists. Two pairs of jsonObjectToMap and
 * jsonArrayToList, one for net.sf.json types and one for fastjson types, recursively replace
 * library objects and arrays with HashMap and ArrayList, and toMap and toList parse text with
 * fastjson before that step. quick_json and light_json serialize maps and collections by hand into
 * a StringBuilder or a preallocated char array, using fastjson only for values that are not
 * strings, numbers, booleans, maps or collections. toMapQuickly and toListQuickly drive a one-pass
 * parser in which map and list call each other on nested brackets over one shared char array, each
 * returning the index where it stopped. JSONToBean binds the first element of a JSON array to a
 * bean through net.sf.json.
 */
package com.renreria.impl.other.util.json;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * json工具类，
 */
public class JsonUtil {
    /**
     * All members are static; the private constructor stops instances.
     */
    private JsonUtil() {
    }

    /**
     * 用net.sf.json包 把jsonObject转成Map
     * @param jsonObject
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) {
        // A null input gives an empty map, not null; nested objects and arrays are converted depth
        // first, so no net.sf.json object or array is left at any level.
        Map<String, Object> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        for (Object item : jsonObject.entrySet()) {
            // The raw entrySet needs casts, and each key is cast to String.
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                map.put(key, jsonObjectToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.put(key, jsonArrayToList((JSONArray) value));
            } else {//null也要加进去
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * 用net.sf.json包  把jsonArray转成List
     * @param jsonArray
     */
    public static List jsonArrayToList(JSONArray jsonArray) {
        // A null array gives an empty list; element order is kept and nested containers are
        // converted the same way.
        List list = new ArrayList();
        if (jsonArray == null) {
            return list;
        }
        int size = jsonArray.size();
        Object value = null;
        for (int i = 0; i < size; i++) {
            value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                list.add(jsonObjectToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                list.add(jsonArrayToList((JSONArray) value));
            } else {//null也要加进去
                list.add(value);
            }
        }
        return list;
    }

    /**
     * 用阿里fastJson包  把jsonObject转成Map
     * @param jsonObject
     */
    public static Map<String, Object> jsonObjectToMap(com.alibaba.fastjson.JSONObject jsonObject) {
        // Same conversion for fastjson objects; the HashMap result does not keep the input key
        // order.
        Map<String, Object> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof com.alibaba.fastjson.JSONObject) {
                map.put(key, jsonObjectToMap((com.alibaba.fastjson.JSONObject) value));
            } else if (value instanceof com.alibaba.fastjson.JSONArray) {
                map.put(key, jsonArrayToList((com.alibaba.fastjson.JSONArray) value));
            } else {//null也要加进去
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * 用阿里fastJson包 把jsonArray转成List
     * @param jsonArray
     */
    public static List jsonArrayToList(com.alibaba.fastjson.JSONArray jsonArray) {
        // Same conversion for fastjson arrays, with a null array giving an empty list.
        List list = new ArrayList();
        if (jsonArray == null) {
            return list;
        }
        int size = jsonArray.size();
        Object value = null;
        for (int i = 0; i < size; i++) {
            value = jsonArray.get(i);
            if (value instanceof com.alibaba.fastjson.JSONObject) {
                list.add(jsonObjectToMap((com.alibaba.fastjson.JSONObject) value));
            } else if (value instanceof com.alibaba.fastjson.JSONArray) {
                list.add(jsonArrayToList((com.alibaba.fastjson.JSONArray) value));
            } else {//null也要加进去
                list.add(value);
            }
        }
        return list;
    }

    /**
     * 转成Map，用阿里的fastJson包
     * @param json
     */
    public static Map<String, Object> toMap(String json) {
        // Text whose top level is not an object fails inside fastjson's parseObject.
        return JsonUtil.jsonObjectToMap(com.alibaba.fastjson.JSON.parseObject(json));
    }

    /**
     * 转成List，用阿里的fastJson包
     * @param json
     */
    public static List toList(String json) {
        return JsonUtil.jsonArrayToList(com.alibaba.fastjson.JSON.parseArray(json));
    }

    /**
     * 转成json，用阿里的fastJson包
     * @param object
     */
    public static String toJson(Object object) {
        return com.alibaba.fastjson.JSON.toJSONString(object);
    }

    /**
     * 转成json，用阿里的fastJson包
     * @param map
     */
    public static String toJson(Map map) {
        // The Map and Collection overloads are chosen by the static type at the call site and make
        // the same fastjson call as the Object one, so all three give the same text.
        return com.alibaba.fastjson.JSON.toJSONString(map);
    }

    /**
     * 转成json，用阿里的fastJson包
     * @param collection
     */
    public static String toJson(Collection collection) {
        return com.alibaba.fastjson.JSON.toJSONString(collection);
    }

    /**
     * 用阿里的fastJson包 轻量map 转成json
     * @param map
     */
    public static String light_json(Map<String, Object> map, int buffer_size) {
        // The array gets at least 64 chars per top-level entry, so 3 entries with buffer_size 100
        // give 192; nested content is not counted and the array never grows, so long values need a
        // larger size from the caller or the write runs past the end with
        // ArrayIndexOutOfBoundsException.
        if (buffer_size < (map.size() * 64)) {
            buffer_size = (map.size() * 64);
        }
        char[] json = new char[buffer_size];
        int count = light_json(json, 0, map);
        // Only the count chars actually written become the string; the rest of the array is
        // dropped.
        return new String(json, 0, count);
    }

    /**
     * 用阿里的fastJson包 转成轻量数组
     * @param collection
     */
    public static String light_json(Collection collection, int buffer_size) {
        // Same sizing rule per element, e.g. 2 elements with buffer_size 0 give 128 chars.
        if (buffer_size < (collection.size() * 64)) {
            buffer_size = (collection.size() * 64);
        }
        char[] json = new char[buffer_size];
        int count = light_json(json, 0, collection);
        return new String(json, 0, count);
    }

    /**
     * 将map简单快速转为 json,String.replaceAll速度有点慢，用它时要改掉
     * 不用阿里的 JSON.toJSONString，因为太重了
     *
     * @param map 只支持 key是String，value是简单的数字，字符串，map，集合，对象来处理
     */
    public static StringBuilder quick_json(StringBuilder json, Map<String, Object> map) {
        json.append('{');
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        Map.Entry<String, Object> entry = null;
        String key = null;
        Object value = null;
        // The first entry is written apart so that each later one can take a leading comma, with
        // no trailing comma to strip; order is the map's iteration order.
        if (it.hasNext()) {
            entry = it.next();
            key = entry.getKey();
            value = entry.getValue();

            // Keys are appended as they stand, with no quoting or escaping of their content.
            json.append('"').append(key).append("\":");
            // null is written as two quote characters, an empty string, not as JSON null.
            if (value == null) {
                json.append("\"\"");
            } else if (value instanceof String) {
                // Only double quotes are escaped, each becoming backslash plus quote, so a"b is
                // written as "a\"b"; backslashes and control characters go out as they are.
                value = ((String) value).replaceAll("\"", "\\\\\"");
                json.append('"').append(value).append('"');
            } else if (value instanceof Number || value instanceof Boolean) {
                json.append(value);
            } else if (value instanceof Map) {
                quick_json(json, (Map) value);
            } else if (value instanceof Collection) {
                quick_json(json, (Collection) value);
            } else if (value instanceof Object) {
                // Any other non-null value is serialized whole by fastjson.
                json.append(com.alibaba.fastjson.JSON.toJSONString(value));
            } else {
                json.append(value);
            }
        }
        while (it.hasNext()) {
            entry = it.next();
            key = entry.getKey();
            value = entry.getValue();

            // Later entries follow the same value rules after a comma; a null value continues
            // straight to the next entry.
            json.append(",\"").append(key).append("\":");
            if (value == null) {
                json.append("\"\"");
                continue;
            }
            if (value instanceof String) {
                value = ((String) value).replaceAll("\"", "\\\\\"");
                json.append('"').append(value).append('"');
            } else if (value instanceof Number || value instanceof Boolean) {
                json.append(value);
            } else if (value instanceof Map) {
                quick_json(json, (Map) value);
            } else if (value instanceof Collection) {
                quick_json(json, (Collection) value);
            } else if (value instanceof Object) {
                json.append(com.alibaba.fastjson.JSON.toJSONString(value));
            } else {
                json.append(value);
            }
        }
        json.append('}');
        return json;
    }

    /**
     * 将集合简单快速转为 json,String.replaceAll速度有点慢，用它时要改掉
     * 不用阿里的 JSON.toJSONString，因为太重了
     * @param json 所要追加的 target的字符串
     * @param collection 只支持简单数字，字符串，map，集合，对象来处理
     */
    public static StringBuilder quick_json(StringBuilder json, Collection collection) {
        json.append('[');
        Iterator it = collection.iterator();
        Object value = null;
        // Elements follow the collection's iterator order and use the same value rules as the map
        // form.
        if (it.hasNext()) {
            value = it.next();

            if (value == null) {
                json.append("\"\"");
            } else if (value instanceof String) {
                value = ((String) value).replaceAll("\"", "\\\\\"");
                json.append('"').append(value).append('"');
            } else if (value instanceof Number || value instanceof Boolean) {
                json.append(value);
            } else if (value instanceof Map) {
                quick_json(json, (Map) value);
            } else if (value instanceof Collection) {
                quick_json(json, (Collection) value);
            } else if (value instanceof Object) {
                json.append(com.alibaba.fastjson.JSON.toJSONString(value));
            } else {
                json.append(value);
            }
        }

        while (it.hasNext()) {
            value = it.next();
            // Each later element gets its comma first, then a null one is written and the loop
            // continues.
            json.append(',');
            if (value == null) {
                json.append("\"\"");
                continue;
            }
            if (value instanceof String) {
                value = ((String) value).replaceAll("\"", "\\\\\"");
                json.append('"').append(value).append('"');
            } else if (value instanceof Number || value instanceof Boolean) {
                json.append(value);
            } else if (value instanceof Map) {
                quick_json(json, (Map) value);
            } else if (value instanceof Collection) {
                quick_json(json, (Collection) value);
            } else if (value instanceof Object) {
                json.append(com.alibaba.fastjson.JSON.toJSONString(value));
            } else {
                json.append(value);
            }
        }

        json.append(']');
        return json;
    }

    /**
     * 拷贝字符串
     *
     * @param str
     * @param json
     * @param i    目标数组的起始位置
     */
    protected static int arraycopy(String str, char[] json, int i) {
        // Writes the whole string at i and returns the index just past it; e.g. "ab" at 5 fills 5
        // and 6 and returns 7.
        int len = str.length();
        str.getChars(0, len, json, i);
        return i + len;
    }

    /**
     * 对map转json优化，直接写入字符数组
     *
     * @param json 写入的目标字符数组
     * @param i    开始写入的位置
     * @return 符号 } 的后一位
     */
    public static int light_json(char[] json, int i, Map<String, Object> map) {
        // i is always the next free slot: each write advances it, and a nested call returns the
        // index past its own closing bracket so writing continues from there.
        json[i++] = '{';
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        Map.Entry<String, Object> entry = null;
        String key = null;
        Object value = null;
        if (it.hasNext()) {
            entry = it.next();
            key = entry.getKey();
            value = entry.getValue();

            // For {a=1, b=x} from i=0 this writes {"a":1,"b":"x"} into slots 0 to 14 and returns
            // 15.
            json[i++] = '"';
            i = arraycopy(key, json, i);
            json[i++] = '"';
            json[i++] = ':';
            if (value == null) {
                json[i++] = '"';
                json[i++] = '"';
            } else if (value instanceof String) {
                // Double quotes are escaped as in quick_json, and the escaped text is what gets
                // copied.
                value = ((String) value).replaceAll("\"", "\\\\\"");
                json[i++] = '"';
                i = arraycopy((String) value, json, i);
                json[i++] = '"';
            } else if (value instanceof Number || value instanceof Boolean) {
                i = arraycopy(value.toString(), json, i);
            } else if (value instanceof Map) {
                i = light_json(json, i, (Map) value);
            } else if (value instanceof Collection) {
                i = light_json(json, i, (Collection) value);
            } else if (value instanceof Object) {
                i = arraycopy(com.alibaba.fastjson.JSON.toJSONString(value), json, i);
            } else {
                i = arraycopy(value.toString(), json, i);
            }
        }
        while (it.hasNext()) {
            entry = it.next();
            key = entry.getKey();
            value = entry.getValue();

            json[i++] = ',';
            json[i++] = '"';
            i = arraycopy(key, json, i);
            json[i++] = '"';
            json[i++] = ':';

            if (value == null) {
                json[i++] = '"';
                json[i++] = '"';
                continue;
            }

            if (value instanceof String) {
                value = ((String) value).replaceAll("\"", "\\\\\"");
                json[i++] = '"';
                i = arraycopy((String) value, json, i);
                json[i++] = '"';
            } else if (value instanceof Number || value instanceof Boolean) {
                i = arraycopy(value.toString(), json, i);
            } else if (value instanceof Map) {
                i = light_json(json, i, (Map) value);
            } else if (value instanceof Collection) {
                i = light_json(json, i, (Collection) value);
            } else if (value instanceof Object) {
                i = arraycopy(com.alibaba.fastjson.JSON.toJSONString(value), json, i);
            } else {
                i = arraycopy(value.toString(), json, i);
            }
        }
        json[i++] = '}';
        return i;
    }

    /**
     * 对List转json优化，直接写入字符数组
     * 字符串元素不做转义
     *
     * @param json 写入的目标字符数组
     * @param i    开始写入的位置
     * @return 符号 ] 的后一位
     */
    public static int light_json(char[] json, int i, Collection collection) {
        // Takes an index in and returns the index past the closing bracket, like the map form.
        json[i++] = '[';
        Iterator it = collection.iterator();
        Object value = null;
        if (it.hasNext()) {
            value = it.next();

            if (value == null) {
                json[i++] = '"';
                json[i++] = '"';
            } else if (value instanceof String) {
                // The string is copied as it stands between the two quote characters.
                json[i++] = '"';
                i = arraycopy((String) value, json, i);
                json[i++] = '"';
            } else if (value instanceof Number || value instanceof Boolean) {
                i = arraycopy(value.toString(), json, i);
            } else if (value instanceof Map) {
                i = light_json(json, i, (Map) value);
            } else if (value instanceof Collection) {
                i = light_json(json, i, (Collection) value);
            } else if (value instanceof Object) {
                i = arraycopy(com.alibaba.fastjson.JSON.toJSONString(value), json, i);
            } else {
                i = arraycopy(value.toString(), json, i);
            }
        }

        while (it.hasNext()) {
            value = it.next();
            json[i++] = ',';
            if (value == null) {
                json[i++] = '"';
                json[i++] = '"';
                continue;
            }
            if (value instanceof String) {
                json[i++] = '"';
                i = arraycopy((String) value, json, i);
                json[i++] = '"';
            } else if (value instanceof Number || value instanceof Boolean) {
                i = arraycopy(value.toString(), json, i);
            } else if (value instanceof Map) {
                i = light_json(json, i, (Map) value);
            } else if (value instanceof Collection) {
                i = light_json(json, i, (Collection) value);
            } else if (value instanceof Object) {
                i = arraycopy(com.alibaba.fastjson.JSON.toJSONString(value), json, i);
            } else {
                i = arraycopy(value.toString(), json, i);
            }
        }

        json[i++] = ']';
        return i;
    }


    /**
     * 把json 快速转化为map
     *
     * @param json
     */
    public static Map<String, Object> toMapQuickly(String json) {
        // LinkedHashMap keeps keys in the order they appear in the text.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        char[] chars = json.toCharArray();

        int start = 0;
        // Spaces, tabs and line breaks before the first bracket are skipped; an empty or
        // all-whitespace string runs off the array with ArrayIndexOutOfBoundsException.
        while (chars[start] == ' ' || chars[start] == '\n' || chars[start] == '\r' || chars[start] == '\t') {
            start++;
        }

        if (chars[start] == '{') {
            start++;
            // Parsing starts just past the brace and the returned end index is not used, so text
            // after the matching } is never read; {"a":1,"b":[2]} gives a=1 as Integer and b=[2].
            map(map, chars, start);
            return map;
        } else {
            throw new IllegalArgumentException("target not a map : " + json);
        }
    }

    /**
     * 把json 快速转化为list
     *
     * @param json
     */
    public static List<Object> toListQuickly(String json) {
        List<Object> list = new ArrayList<>();
        char[] chars = json.toCharArray();
        int start = 0;
        while (chars[start] == ' ' || chars[start] == '\n' || chars[start] == '\r' || chars[start] == '\t') {
            start++;
        }
        if (chars[start] == '[') {
            start++;
            // Starts just past the bracket; anything after the matching ] is never read.
            list(list, chars, start);
            return list;
        } else {
            throw new IllegalArgumentException("target not a list : " + json);
        }
    }

    /**
     * 根据当前字符 更新是否处在字符串中的状态
     *
     * @param char_prev  前一个字符
     * @param char_cur   当前字符
     * @param char_quote 若不为'\0'，则是当前遍历过的字符在字符串中
     * @return 新的引号状态，'\0' 表示不在字符串中
     */
    protected static char inString(char char_prev, char char_cur, char char_quote) {
        // Either quote kind opens a string and only the same kind closes it, and not when the
        // previous char is a backslash; in "it's" the single quote stays inside the string.
        if (char_cur == '"' || char_cur == '\'') {
            if (char_quote == '\0') {
                char_quote = char_cur;
            } else if (char_quote == char_cur && char_prev != '\\') {
                char_quote = '\0';
            }
        }
        return char_quote;
    }

    /**
     * 同 toMapQuickly 只是从start开始，用来处理 内嵌的map
     *
     * @param json  唯一的json字符数组
     * @param start map 在 json字符数组中的起点
     * @return 查找到的}位置；若最后一个值是内嵌的map或list且没有找到}，返回json.length - 1
     */
    protected static int map(Map<String, Object> map, char[] json, int start) {
        Object child = null;
        String key = null;
        // The quote state is local to each call, so a nested map or list starts outside any
        // string.
        char char_quote = '\0';

        int i;
        for (i = start; i < json.length; i++) {
            // json[i - 1] is read at every step, so start must be at least 1; callers always enter
            // just past an opening bracket.
            char_quote = inString(json[i - 1], json[i], char_quote);

            if (char_quote != '\0') {//字符串中,无论内部双引号还是单引号,都忽略
                continue;
            }

            switch (json[i]) {
                case '{':
                    child = new LinkedHashMap<String, Object>();
                    // The nested call returns the index of its closing brace and the loop's i++
                    // steps past it.
                    i = map((Map<String, Object>) child, json, i + 1);
                    // The nested map is stored under the pending key, under null if no key came
                    // before it.
                    map.put(key, child);
                    key = null;
                    // start is set to -1 so the following comma or brace does not parse the stored
                    // value a second time.
                    start = -1;
                    break;
                case '}':
                    // A last value runs from start to the char before the brace; in {"a":1} start
                    // is 5 and i is 6, so parseValue(5,5) gives 1. start < i skips an empty {}.
                    if (key != null && start > 0 && start < i) {
                        child = parseValue(json, start, i - 1);
                        map.put(key, child);
                    }
                    return i;
                case '[':
                    child = new ArrayList<>();
                    i = list((List<Object>) child, json, i + 1);
                    map.put(key, child);
                    key = null;
                    start = -1;
                    break;
                case ':':
                    if (key != null) {
                        throw new IllegalArgumentException("already has key :" + key);
                    }
                    // The key text spans from the segment start, just past the brace or comma, to
                    // the char before the colon; a second colon in one segment throws above.
                    key = parseKey(json, start, i - 1);
                    start = i + 1;
                    break;
                case ',':
                    // After a nested map or list start is -1, so its comma only moves start on;
                    // otherwise the text between start and the comma is the value.
                    if (start > 0) {
                        child = parseValue(json, start, i - 1);
                        map.put(key, child);
                        key = null;
                    }
                    start = i + 1;
                    break;
            }
        }
        // Running out of text without } is accepted only when the last item read was a nested map
        // or list, and then the last index is returned; any other unterminated map throws.
        if (start < 0) {
            return i - 1;
        } else {
            throw new IllegalArgumentException("no ending } is found in parsing json map ");
        }
    }

    /**
     * 同 toListQuickly 只是从start开始，用来处理 内嵌的list
     *
     * @param list  解析出的元素加入这里
     * @param json  唯一的json字符数组
     * @param start list 在 json字符数组中的起点
     * @return 查找到的]位置；若最后一个值是内嵌的map或list且没有找到]，返回json.length - 1
     */
    protected static int list(List<Object> list, char[] json, int start) {
        Object child = null;
        char char_quote = '\0';

        int i;
        for (i = start; i < json.length; i++) {
            // As in map, the previous char is read each step, so start must be at least 1.
            char_quote = inString(json[i - 1], json[i], char_quote);

            if (char_quote != '\0') {//字符串中,无论内部双引号还是单引号,都忽略
                continue;
            }

            switch (json[i]) {
                case '{':
                    child = new LinkedHashMap<String, Object>();
                    i = map((Map<String, Object>) child, json, i + 1);
                    list.add(child);
                    start = -1;
                    break;
                case ']':
                    // A whitespace-only segment such as [ ] gives null from parseValue and is not
                    // added; a literal null just before the bracket also gives null, so [1,null]
                    // yields [1].
                    if (start > 0 && start < i) {
                        child = parseValue(json, start, i - 1);
                        if (child != null) {
                            list.add(child);
                        }
                    }
                    return i;
                case '[':
                    child = new ArrayList<>();
                    i = list((List<Object>) child, json, i + 1);
                    list.add(child);
                    start = -1;
                    break;
                case ',':
                    // start is -1 after a nested element, so its comma only moves start on; a
                    // segment ended by a comma is added even when it parses to null.
                    if (start > 0) {
                        child = parseValue(json, start, i - 1);
                        list.add(child);
                    }
                    start = i + 1;
                    break;
            }
        }
        if (start < 0) {
            return i - 1;
        } else {
            throw new IllegalArgumentException("no ending ] is found in parsing json list");
        }
    }

    /**
     * 对key的解析
     *
     * @param json
     * @param start
     * @param end
     */
    protected static String parseKey(char[] json, int start, int end) {
        // Whitespace and quote characters are trimmed from both ends, so "a", 'a' and a give the
        // same key; a key made only of such chars, like "", leaves end below start and throws.
        while (json[start] == ' ' || json[start] == '\n' || json[start] == '\r' || json[start] == '"' || json[start] == '\'' || json[start] == '\t') {//走向key的开始
            start++;
        }
        while (json[end] == ' ' || json[end] == '\n' || json[end] == '\r' || json[end] == '"' || json[end] == '\'' || json[end] == '\t') {//走向key的结尾
            end--;
        }
        if (end < start) {
            throw new IllegalArgumentException("the key is empty");
        }
        return new String(json, start, end - start + 1);
    }

    /**
     * 对value的解析
     *
     * @param json
     * @param start
     * @param end
     */
    protected static Object parseValue(char[] json, int start, int end) {
        while (json[start] == ' ' || json[start] == '\n' || json[start] == '\r' || json[start] == '\t') {//走向value的开始
            start++;
        }
        while (json[end] == ' ' || json[end] == '\n' || json[end] == '\r' || json[end] == '\t') {//走向value的结尾
            end--;
        }

        //经过上面处理，这里的 json[start,end]才是有效的value字符
        String valuestr = null;
        // A value wrapped in matching quotes is a string: the quotes are stripped and
        // backslash-quote turns back into a quote, so "a\"b" yields a"b.
        if (json[start] == json[end] && (json[start] == '"' || json[start] == '\'')) {//字符串
            valuestr = new String(json, start + 1, end - start - 1);
            return valuestr.replaceAll("\\\\\"", "\"").replaceAll("'", "'");
        }

        // len is zero or below when trimming crossed over an all-whitespace segment; for [ ] start
        // moves to 2 and end to 0, so len is -1.
        int len = end - start + 1;
        if (len <= 0) {//如果是空数组，不浪费空间去添加
            return null;
        }

        valuestr = new String(json, start, len);
        try {
            // Integer is tried first, then Long for a whole number outside the int range, such as
            // 3000000000.
            return Integer.parseInt(valuestr);
        } catch (Exception e) {
        }
        try {
            return Long.parseLong(valuestr);
        } catch (Exception e) {
        }

        // Only the exact lowercase words true and false become Boolean, and null becomes a Java
        // null.
        if (valuestr.equals("false") || valuestr.equals("true")) {
            return Boolean.parseBoolean(valuestr);
        } else if (valuestr.equals("null")) {
            return null;
        }
        // Any text containing '.' or an exponent 'e'/'E' goes to Double.parseDouble, which throws
        // NumberFormatException if the text is not numeric.
        if (valuestr.indexOf('.') >= 0 || valuestr.indexOf('e') >= 0 || valuestr.indexOf('E') >= 0) {
            return Double.parseDouble(valuestr);
        }
        // Unquoted text that is not a number, boolean or null, such as abc, is rejected.
        throw new IllegalArgumentException("value cannot be parsed : " + valuestr);
    }

    /**
     * JSON 数组文本的第一个对象转为 clazz 的实例（同名字段赋值）；数组为空时返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T JSONToBean(String json, Class<T> clazz) {
        // The text must parse as a JSON array; later elements are parsed but unused, and
        // getJSONObject(0) needs the first element to be an object whose fields net.sf.json copies
        // onto a new clazz instance.
        JSONArray array = JSONArray.fromObject(json);
        if (array.isEmpty()) {
            return null;
        }
        return (T) JSONObject.toBean(array.getJSONObject(0), clazz);
    }
}
