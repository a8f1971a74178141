/*
 * Splits formula text into operand and operator tokens, joins token lists back into expressions,
 * and evaluates them either with the Aviator engine or through a SELECT ... FROM DUAL query on a
 * given JDBC connection. It also splits cell-style item names such as [AB12]3, AB1{x} or AB12 into
 * a column part and a row part, and tests text for function or numeric form.
 */
package com.renreria.util.xml;

import com.googlecode.aviator.AviatorEvaluator;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressService {
	/**
	 * Tokens are joined with no separators, so ["a","+","b"] becomes "a+b".
	 */
	public static Object caculate(List<String> exps) throws Exception{
		StringBuffer finishValue = new StringBuffer();
		for(int vIdx=0; vIdx<exps.size(); vIdx++){
			finishValue.append(exps.get(vIdx));
		}
		return caculate(finishValue.toString());
	}
	public static Object caculate(List<String> exps, boolean isUsePencent) throws Exception{
		StringBuffer finishValue = new StringBuffer();
		for(int vIdx=0; vIdx<exps.size(); vIdx++){
			finishValue.append(exps.get(vIdx));
		}
		Object result = 0.0;
		// The percentage form wraps the whole expression, so "1/4" becomes "(1/4)*100".
		if(isUsePencent){
			result =caculate("("+finishValue.toString()+")*100");
		}else{
			result =caculate(finishValue.toString());
		}
		return result;
	}
	
	public static Object caculate(Connection conn, List<String> exps, boolean isUsePencent) throws Exception{
		StringBuffer finishValue = new StringBuffer();
		for(int vIdx=0; vIdx<exps.size(); vIdx++){
			finishValue.append(exps.get(vIdx));
		}
		Object result = 0.0;
		Object[] value = null; 
		if(isUsePencent){
			// The database evaluates the joined expression; the result is the first value of the
			// returned array, or 0.0 when the array is null or empty.
			value = DbUtil.getOneObject2Array(conn, "SELECT ("+finishValue.toString()+")*100 FROM DUAL", null);
		}else{
			value = DbUtil.getOneObject2Array(conn, "SELECT ("+finishValue.toString()+") FROM DUAL", null);
		}
		
		if(value!=null && value.length>0){
			result=value[0];
		}
		return result;
	}
	
	
	/**
	 * Returns a String, not a number: Aviator's result is formatted with pattern 0.00, so 1.5+1
	 * gives "2.50". A non-numeric result makes DecimalFormat.format throw
	 * IllegalArgumentException.
	 */
	public static Object caculate(String expresion) throws Exception{
		Object result = null;
		result = AviatorEvaluator.execute(expresion);
		DecimalFormat df = new DecimalFormat("0.00");
		result = df.format(result);
		return result;
	}
	
	
	public static String[] chopItemName(String itemName) throws Exception{
		String[] result = new String[2];
		String regex = "";
		// "[AB12]3" gives {"AB12","3"}. The loop keeps overwriting the result, so the last match
		// wins, and with no match both entries stay null.
		if(itemName.indexOf("]")>0){
			regex = "(\\[([A-Z]+[0-9]*)\\])([0-9]*)";
			Pattern p = Pattern.compile(regex);   
			Matcher m = p.matcher(itemName);   
			while(m.find()){
				if(m.group(1)!=null){
					result[0]=m.group(2);
				}
				result[1]=m.group(3);
			}   
			return result;
		}else{
			//following matching {}
			if(itemName.indexOf("}")>0){
				// "AB1{x}" gives {"AB1","x"}; the greedy .+ runs to the last closing brace.
				regex = "([A-Z]+[0-9]*)(\\{(.+)\\})";
				Pattern p = Pattern.compile(regex);   
				Matcher m = p.matcher(itemName);   
				while(m.find()){
					if(m.group(1)!=null){
						result[0]=m.group(1);
					}
					result[1]=m.group(3);
				}   
				return result;
			}else{
				// "AB12" gives {"AB","12"}; lowercase letters are not matched.
				regex = "([A-Z]+)([0-9]*)";
				Pattern p = Pattern.compile(regex);   
				Matcher m = p.matcher(itemName);   
				while(m.find()){
					if(m.group(1)!=null){
						result[0]=m.group(1);
					}
					result[1]=m.group(2);
				}   
				return result;
			}
		}
		
	}
	
	/**
	 * Splits on + - * / ( ) and keeps each operator as its own token, so "a+b*2" gives [a, +, b,
	 * *, 2]. An operator right after a comma is not split, so "f(x,-1)" gives [f, (, x,-1, )].
	 */
	public static List<String> chopExpresion(String exp) throws Exception{
		List<String> exps = new ArrayList<String>();
		int startIndex=0;
		int lastIndex=0;
		
		char[] chs = exp.toCharArray();
		for(int i=0; i<chs.length; i++){
			// lastIndex equals i+1 and startIndex marks where the pending operand begins, so
			// lastIndex-startIndex-1 is the operand's length without the current operator.
			// Adjacent operators produce no empty tokens.
			lastIndex++;
			char ch = chs[i];
			if(isOperator(ch)){
				if(i>0){
					if(chs[i-1]==(',')){
						continue;
					}else{
						if(lastIndex-startIndex>1){
							char[] schs = new char[lastIndex-startIndex-1];
							System.arraycopy(chs, startIndex, schs, 0, lastIndex-startIndex-1);
							exps.add(new String(schs));
						}
							exps.add(String.valueOf(ch));
							startIndex=lastIndex;
					}
				}else{
					if(lastIndex-startIndex>1){
						char[] schs = new char[lastIndex-startIndex-1];
						System.arraycopy(chs, startIndex, schs, 0, lastIndex-startIndex-1);
						exps.add(new String(schs));
					}
						exps.add(String.valueOf(ch));
						startIndex=lastIndex;
				}
				
			}
		}
		// Adds any operand left after the last operator.
		if(startIndex<lastIndex){
			char[] schs = new char[lastIndex-startIndex];
			System.arraycopy(chs, startIndex, schs, 0, lastIndex-startIndex);
			exps.add(new String(schs));
		}
		return exps;
	}
	/**
	 * 
	 * 方法用途: 判断定义是否函数<br>
	 * 实现步骤: 以"="开头的被称作函数<br>
	 * @param value
	 * @return 如果是函数返回true,否则false
	 */
	public static boolean isFunction(String value) {
		boolean result = false;
		if (value == null)
			return result;
		if (value.startsWith("=")) {
			result = true;
		}
		return result;
	}
	/**
	 * Only these six characters count, so symbols such as % or ^ stay inside operand tokens.
	 */
	public static boolean isOperator(char ch) throws Exception{
		boolean result = false;
		if(ch=='+'||ch=='-'||ch=='*'||ch=='/'||ch=='('||ch==')'){
			result=true;
		}
		return result;
	}
	
	public static boolean isOperator(String ch) throws Exception{
		boolean result = false;
		if(ch==null){
			return result;
		}
		if(ch.equals("+")||ch.equals("-")||ch.equals("*")||ch.equals("/")||ch.equals("(")||ch.equals(")")){
			result=true;
		}
		return result;
	}
	
	/**
	 * 判断是否为数值
	 * @param ch
	 * @return
	 * @throws Exception
	 */
	public static boolean isNumValue(Object ch) throws Exception {
		// Accepts an optional minus, then digits with an optional fraction or a leading-dot
		// fraction, such as "5", "-2." or "-.5". It rejects exponents, plus signs, spaces and the
		// ∞ sign, and empty text gives false.
		boolean result = false;
		String str = StringUtil.showNull(ch);
		if (!str.equals("") && str.indexOf("∞")<0) {
			if (str.startsWith("."))
				str = "0" + str;
			Pattern pattern = Pattern.compile("^-?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)$");
			Matcher match = pattern.matcher(str);
			result = match.matches();
		}
		return result;
	}
}
