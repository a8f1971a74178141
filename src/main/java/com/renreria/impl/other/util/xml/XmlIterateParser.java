/*
 * Walks a dom4j element tree depth first and calls the parser's parse for every element. Each call
 * gets slash-joined paths of element names, such as config/db/url, and one map shared by the whole
 * walk. Subclasses do the per-element work and keep their result in context. The static helpers
 * set or pass the context, construct the parser reflectively when given a class, and run the walk.
 * document turns several source kinds into the Document to walk.
 */
package com.renreria.impl.other.util.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public abstract class XmlIterateParser<C> implements IXmlIterateParser {
	
	protected C context;
    protected Map<Object, Object> args;
	
	public XmlIterateParser(C context){this.context = context;}
	
	public void setContext(C context){this.context = context;}
	
	public C getContext(){return context;}

    public Map<Object, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<Object, Object> args) {
        this.args = args;
    }
    
    /**
     * A String is read from its bytes in the platform default charset. A null or unlisted source
     * type fails, and every failure, XML errors included, is rethrown as a RuntimeException.
     */
    public static Document document(Object src){
    	SAXReader reader = new SAXReader();
        try {
			// external entities and DTDs are not loaded
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = null;
			if(src instanceof File)
				doc = reader.read((File)src);
			else if(src instanceof String){
				ByteArrayInputStream in = new ByteArrayInputStream(((String) src).getBytes());
				doc = reader.read(in);
			}else if(src instanceof InputStream)
				doc = reader.read((InputStream)src);
			else if(src instanceof InputSource)
				doc = reader.read((InputSource)src);
			else if(src instanceof URL)
				doc = reader.read((URL)src);
			else if(src instanceof Reader)
				doc = reader.read((Reader)src);
			else 
				throw new IllegalArgumentException("source type is not support : " + src.getClass());
			return doc;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
    }

	/**
	 * Returns parser.getContext() after the walk, so a parser that replaces its context, as
	 * XmlMeta does with the root object, hands back the new value.
	 */
	public static <C> C parse(Element root, C context, XmlIterateParser<C> parser){
		try {
			parser.setContext(context);
			iterate(root, parser);
			return parser.getContext();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	//parser class must have a constructor taking context.getClass()
	public static <C> C parse(Element root, C context, Class<? extends XmlIterateParser> parserClass){
		try {
			// getDeclaredConstructor matches parameter types exactly, so a constructor taking a
			// supertype of context's runtime class is not found. This overload returns the context
			// passed in, not the parser's context after the walk.
			Constructor<? extends XmlIterateParser> ctor = parserClass.getDeclaredConstructor(context.getClass());
			ctor.setAccessible(true);
			iterate(root, ctor.newInstance(context));
			return context;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    public static <C> C parse(Element root, C context, Map<Object, Object> args, Class<? extends XmlIterateParser> parserClass){
        try {
            Constructor<? extends XmlIterateParser> ctor = parserClass.getDeclaredConstructor(context.getClass());
            ctor.setAccessible(true);

            XmlIterateParser parser = ctor.newInstance(context);
            Field field_args = XmlIterateParser.class.getDeclaredField("args");
            field_args.setAccessible(true);
            // args is set before the walk so that every parse call can read it.
            field_args.set(parser, args);
            iterate(root, parser);
            return context;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Visits root first, with parentPath "" and its own name as path, then each child followed by
     * that child's subtree. For <a><b><c/></b><d/></a> the calls are (a, ""), (a/b, a), (a/b/c,
     * a/b), (a/d, a). Siblings with the same name share a path.
     */
    public static void iterate(Element root, XmlIterateParser parser) throws Exception {
    	Element parent = null;
    	List elements = root.elements();
    	if(!root.isRootElement())
    		parent = root.getParent();
    	 Map<String, Object> parse_args = new HashMap<>();
    	 // One buffer holds the current path. Each level writes '/' and a name after its parent's
    	 // length, overwriting the previous sibling's name, and each path is copied into a String
    	 // before deeper levels write to the buffer.
    	 char[] path = new char[1<<12];
    	 //root
    	 int rpathlen = append_nodename(root.getName(), path, 0);
    	 parser.parse(root, parent, "", new String(path, 0, rpathlen), parse_args);
    	 path[rpathlen++] = '/';
    	 int cpathlen;
    	 for (Object o1 : elements) {
             Element element = (Element) o1;
             cpathlen = append_nodename(element.getName(), path, rpathlen);
             parser.parse(element, root, new String(path, 0, rpathlen - 1), new String(path, 0, cpathlen), parse_args);
             iterate(element, parser, path, cpathlen, parse_args);
         }
	}
    
    /**
     * rpathlen is the end of the parent's path; the '/' written there is why parentPath is cut at
     * rpathlen - 1.
     */
    protected static void iterate(Element parent, XmlIterateParser parser, char[] path, int rpathlen, Map<String, Object> parse_args) throws Exception {
        List elements = parent.elements();
        int cpathlen;
        path[rpathlen++] = '/';
        for (Object o : elements) {
            Element element = (Element) o;
            cpathlen = append_nodename(element.getName(), path, rpathlen);
            parser.parse(element, parent, new String(path, 0, rpathlen - 1), new String(path, 0, cpathlen), parse_args);
            iterate(element, parser, path, cpathlen, parse_args);
        }
    }
    
    /**
     * Copies the name's chars in at offset and returns the new end of the path.
     */
    protected static int append_nodename(String nodename, char[] path, int offset){
    	char[] chararray =  nodename.toCharArray();
    	int strlen = chararray.length;
		System.arraycopy(chararray, 0, path, offset, strlen);
		return offset + strlen;
    }

}
