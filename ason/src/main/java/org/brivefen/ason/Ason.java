/*
 * Entry point for parsing JSON text into maps, lists and typed objects, and for writing objects
 * back as compact or pretty JSON. Behaviour is set once by the static block from Env settings:
 * result caching, unmodifiable results, null handling and custom function classes. Text parsing
 * goes through fromJsonNative, which either returns a cached object or delegates to
 * AsonUtils.internalJsonNative. fromJson(type) then coerces that raw result to the requested type.
 * Readers and streams are fed char by char to a JsonWalker. The path helpers walk nested maps, or
 * delegate to JsonPath and then clear ProxyAsonInvoker.RESOLVED_PATHS. Serialization always ends
 * in AsonUtils.toJsonInternal.
 */
package org.brivefen.ason;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import org.brivefen.utils.ALock;
import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Env;
import org.brivefen.utils.Fraction;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Utils;

public final class Ason {

	/**
	 * Shared by all instances. It is read in fromJsonNative with the text plus the lenient
	 * discriminator as the key. As a WeakHashMap it lets the collector drop an entry once its key
	 * is no longer strongly reachable.
	 */
	static final Map<CharSequence,Object> cacheJsonMap=new WeakHashMap<CharSequence,Object>(); 
	static boolean JSON_ASON_CONS=Boolean.parseBoolean(Env.getEnv("brivefen.json.ac", "true"));
	static boolean JSON_CACHE;
	static boolean JSON_UNMOD;
	static boolean JSON_RETSINGLE;
	static boolean JSON_NULLASZERO;
	static Collection<AsonCustomFunction> ASON_CUSTOM_FNS;
	static{
		JSON_CACHE=Boolean.parseBoolean(Env.getEnv("brivefen.json.cache", "true"));
		JSON_UNMOD=Boolean.parseBoolean(Env.getEnv("brivefen.json.immutable", "true"));
		JSON_RETSINGLE=Boolean.parseBoolean(Env.getEnv("brivefen.json.retsingle", "true"));
		// Falls back to brivefen.nullaszero, then to false.
		JSON_NULLASZERO=Boolean.parseBoolean(Env.getEnv("brivefen.json.nullaszero", Env.getEnv("brivefen.nullaszero", "false")));
		// Caching stays on only together with unmodifiable results. With
		// brivefen.json.immutable=false it is forced off, whatever brivefen.json.cache says.
		if(JSON_CACHE&&!JSON_UNMOD) JSON_CACHE=false;
		
		// The value is a comma-separated list of class names. Entries are not trimmed, so a space
		// after a comma becomes part of the name. Each class must implement AsonCustomFunction and
		// have an accessible no-arg constructor.
		String customs=Env.getEnv("ason.customfunctions", null);
		Collection<AsonCustomFunction> customFunctions=Utils.newArrList();
		if(!NullCheck.isNullOrEmpty(customs)){
			String[] split=customs.split(",");
			for (String s : split) {
				try {
					Class<?> loadClass=Ason.class.getClassLoader().loadClass(s);
					if(AsonCustomFunction.class.isAssignableFrom(loadClass))
						customFunctions.add((AsonCustomFunction) loadClass.getDeclaredConstructor().newInstance());
					else
					System.err.println("Unknown class {} configured as ason custom function "+s);					
					
				} catch (Exception e) {
					// Load or construction failures are reported on stderr and skipped, so one bad
					// entry neither stops the others nor fails class initialization.
					System.err.println("Unable to load class :: "+s);
					System.err.println(Utils.stackTraceToString(e));
				}
			}
		}
		// Always non-null; it is empty when nothing is configured or nothing could be loaded.
		ASON_CUSTOM_FNS=Utils.unmodifiableCollection(customFunctions);
	}

	public Object fromJsonNative(CharSequence json,char jsonQuote){
		return fromJsonNative(json, jsonQuote, false);
	}

	public Object fromJsonNative(CharSequence json,char jsonQuote,boolean lenient){
		return fromJsonNative(json, jsonQuote, lenient, AsonUtils.START_NUMERIC, AsonUtils.START_FRACTION);
	}

	/**
	 * A null json bypasses the cache. On a cache hit, the shared cached object is returned as is.
	 * On a miss, the parse result is returned without being stored here.
	 */
	public Object fromJsonNative(CharSequence json,char jsonQuote,boolean lenient,Numeric nprecision,Fraction fprecision){
		if(JSON_CACHE&&json!=null){			
			Object object=cacheJsonMap.get(json.toString()+AsonUtils.getDisc(lenient)); 
			if(object==null) return AsonUtils.internalJsonNative(json, jsonQuote, lenient, nprecision, fprecision);
			else return object; 
		}else return AsonUtils.internalJsonNative(json, jsonQuote, lenient, nprecision, fprecision);
	}

	public Object fromJson(String json){
		return fromJsonNative(json,AsonUtils.DOUBLE_QUOTE);
	}

	@SuppressWarnings("unchecked")
	public <T> T fromJson(CharSequence json,Class<T> type){
		return fromJson(json,type, false);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T fromJson(CharSequence json,Class<T> type, DateFormat dateFormat){
		return fromJson(json,type, false, dateFormat);
	}
	
	public <T> T fromJson(CharSequence json,Class<T> type,boolean lenient){
		return fromJson(json, type, lenient, null);
	}
	
  @SuppressWarnings("unchecked")
	public <T> T fromJson(CharSequence json,Class<T> type,boolean lenient,DateFormat dateFormat){

		// The numeric and fraction precision come from the target type, so the same text can parse
		// into different number representations per type.
		Object fromJsonNative=fromJsonNative(json,AsonUtils.DOUBLE_QUOTE,lenient,Utils.getNPrecision(type),Utils.getFPrecision(type));
		// A null type means no coercion: the raw parse result is returned.
		if(type==null) return (T)fromJsonNative;
		else if(fromJsonNative==null) {
			// Only a null input with String requested yields the text "null". Parsed JSON null
			// yields Java null.
			if(String.class==type) {
				if(json==null) return (T)"null";
				else return null;
			}
			return null;
		}
		else if(type.isAssignableFrom(fromJsonNative.getClass())) return (T)fromJsonNative;
		else if(Map.class.isAssignableFrom(type)) return (T)fromJsonNative;
		else if(type==Collection.class) return (T)fromJsonNative;
		else if(List.class.isAssignableFrom(type)) return (T)fromJsonNative;
		else if(Set.class.isAssignableFrom(type)) {
			// Assumes the parser produced a List for the value. The Set is wrapped unmodifiable
			// when JSON_UNMOD is on.
			if(JSON_UNMOD) return (T) Utils.unmodifiableSet(Utils.newSet((List<?>)fromJsonNative));
			else return (T) Utils.newSet((List<?>)fromJsonNative);
		}
		else if (Utils.isPrimitiveType(type)){			
			// AsonConstant results are unwrapped to their value() before primitive conversion.
			if(AsonConstant.class.isAssignableFrom(fromJsonNative.getClass())){
				return (T) AsonUtils.convertToPrimitiveType(type, ((AsonConstant)fromJsonNative).value());
			}
			return (T) AsonUtils.convertToPrimitiveType(type, fromJsonNative);
		}
		else if(type.isArray()&&Collection.class.isAssignableFrom(fromJsonNative.getClass())){
			if(Utils.isPrimitiveArray(type)) return (T) AsonUtils.convertTo(type, (Collection<?>)fromJsonNative);
			else {
				Collection<?> items = (Collection<?>)fromJsonNative;
				if(NullCheck.isNullOrEmpty(items)) return null;
				// The element class is taken from the first non-null item. For [null,"a","b"] this
				// gives String[3] {null,"a","b"}, with the null slot left empty by skipping its
				// index.
				Class<?> itype=null;
				for (Object o : items) {
					if(o!=null) {itype=o.getClass();break;}
				}
				// An empty collection or one holding only nulls returns null rather than an empty
				// array.
				if(itype==null) return null;
				Object array = Array.newInstance(itype,items.size());
				int i=0;
				for (Object o : items) {
					if(o!=null) Array.set(array, i++, o);
					else i++;
				}
				return (T) array;
			}
		}else {
			try {				
				// Any other target is treated as a bean filled from the parsed map. Reflection
				// failures are rethrown as JsonParseException.
				return (T) Utils.setReflectionValues(type,(Map<?,?>)fromJsonNative, false, dateFormat);
			} catch (ReflectiveOperationException e) {
				throw new JsonParseException(e);
			}
		}
	}

	public Object fromJson(Reader reader) throws IOException{
		return fromJson(reader, false);
	}
	
	/**
	 * Feeds the input one char at a time into a fresh walker. popRoot runs in finally on both
	 * success and failure, before close() builds the result. The reader itself is left open for
	 * the caller.
	 */
	public Object fromJson(Reader reader,boolean lenient) throws IOException{
		JsonWalker walker = new JsonWalker(AsonUtils.DOUBLE_QUOTE,lenient, AsonUtils.START_NUMERIC,AsonUtils.START_FRACTION);
		try {
			int c;
			while ((c = reader.read()) != -1) {				
				walker.nextChar((char)c);
			}
		} catch (JsonParseException e) {
			// The original exception is replaced by one carrying the walker's char and line
			// position message.
			throw new JsonParseException(walker.getCharAndLineErrMessage());
		} finally {
			walker.popRoot();
		}
		return walker.close();
	}

	public Object fromJson(InputStream in) throws IOException{
		return fromJson(in, false);
	}
	
	public Object fromJson(InputStream in,boolean lenient) throws IOException{
		// InputStreamReader without a charset decodes with the platform default charset.
		return fromJson(new BufferedReader(new InputStreamReader(in)),lenient);
	}

	/**
	 * A map yields its values, a collection is returned as is, and an array is copied element by
	 * element with each element cast to a map. Null and any other type give null.
	 */
	public static Collection<Map<String,Object>> convertCol(Object object) {
		if(object!=null){
			if(Map.class.isAssignableFrom(object.getClass()))
				return convert((Map<String,Map<String,Object>>)object);
			else if(Collection.class.isAssignableFrom(object.getClass()))
				return (Collection<Map<String,Object>>) object;						
			else if(object.getClass().isArray()){
				int len = Array.getLength(object);
				Collection<Map<String,Object>> list=Utils.newLinkedList();
				for(int i=0;i<len;i++){
					@SuppressWarnings("unchecked")
					Map<String,Object> o = (Map<String,Object>) Array.get(object, i);
					list.add(o);
				}
				if(Ason.JSON_UNMOD) return Utils.unmodifiableCollection(list);
				else return list;
			}
		}
		return null; 
	}

	/**
	 * Copies the values in the map's own iteration order and drops the keys.
	 */
	public static <T> Collection<T> convert(Map<String,T> map){
		if(map!=null) {
			Collection<T> arr = Utils.newLinkedList();
			Set<Entry<String, T>> entrySet = map.entrySet();
			for (Entry<String, T> e : entrySet) {
				arr.add(e.getValue());
			}
			if(Ason.JSON_UNMOD) return Collections.unmodifiableCollection(arr);
			else return arr; 
		}
		return null; 
	}

	@SuppressWarnings("unchecked")
	public static Object get(Map<String,Object> json,String token,Object deflt) {
		if(!NullCheck.isNullOrEmpty(token)) {
			String[] split = AsonUtils.split(token,".");
			Map<String,Object> obj=json;
			for(int i=0;i<split.length;i++) {
				if(obj==null) return deflt;
				Object object=obj.get(split[i]);
				if(object==null) return deflt;
				if(i==(split.length-1)) return object;
				try {obj=(Map<String,Object>) object;} catch(Exception e) {return deflt;}
			}
			return deflt;
		}else return deflt;
	}

	/**
	 * The path is parsed anew on every call. The resolved-path list in
	 * ProxyAsonInvoker.RESOLVED_PATHS is cleared afterwards so its entries do not carry into the
	 * next lookup.
	 */
	public static Object setJson(Object json,String path,Object deflt,boolean overwrite) {
		JsonPath jp = JsonPath.parse(path);
		Object internalOverwriteJson = jp.setJsonInternal(json,deflt,overwrite,false); 
		
    List<String> list = ProxyAsonInvoker.RESOLVED_PATHS.get();
		if(list!=null) list.clear();
		
		return internalOverwriteJson;
	}

	public static Object setJson(Object json,String path,Object deflt) {
		return setJson(json, path, deflt, true);
	}

	public static Object getJson(Object json,String path,Object deflt) {
		JsonPath jp = JsonPath.parse(path);
		Object internalJsonPath = jp.getJsonInternal(json,deflt,false,false); 
		
    List<String> list = ProxyAsonInvoker.RESOLVED_PATHS.get();
		if(list!=null) list.clear();
		
		return internalJsonPath; 
	}

	public static String getStr(Map<String,Object> json,String token,String deflt) {
		return (String) get(json, token, deflt);
	}

	/**
	 * A missing or empty value returns deflt without touching format. Otherwise format must be
	 * non-null, and a ParseException reaches the caller.
	 */
	public static Date getDate(Map<String,Object> json,String token,Date deflt,DateFormat format) throws ParseException {
		String source = (String)get(json, token, null);
		if(NullCheck.isNullOrEmpty(source)) return deflt;
		return format.parse(source);
	}

	@SuppressWarnings("unchecked")
	public static Map<String,Object> getObj(Map<String,Object> json,String token,Map<String,Object> deflt) {
		return (Map<String,Object>)get(json, token, deflt);
	}

	@SuppressWarnings("unchecked")
  public static Collection<String> getArray(Map<String,Object> json,String token,Collection<String> deflt) {
		Object object = get(json,token,null);
		Collection<String> arr=null;
		if(object==null) return deflt;
		// A map found at the token is read as an array of its values.
		if(Map.class.isAssignableFrom(object.getClass()))
			arr = convert((Map<String, String>)object);
		else 
			arr = (Collection<String>)object;
		if(NullCheck.isNullOrEmpty(arr)) return deflt;
		return arr;
	}

	@SuppressWarnings("unchecked")
  public static Collection<Map<String,Object>> getList(Map<String,Object> json,String token,Collection<Map<String,Object>> deflt) {
		Object object = get(json,token,null);
		if(object==null) return deflt;
		if(Collection.class.isAssignableFrom(object.getClass())) {
			Collection<Map<String,Object>> arr = (Collection<Map<String,Object>>)object;
			if(NullCheck.isNullOrEmpty(arr)) return deflt;
			return arr;
		}else if(Map.class.isAssignableFrom(object.getClass())) {
			Map<String,Object> map = (Map<String,Object>)object; 
			Collection<Map<String,Object>> arr=Utils.newLinkedList();
			for(Entry<String,Object> e:map.entrySet()) {
				arr.add((Map<String,Object>)e.getValue());
			}
			return arr; 
		}else return deflt;
	}

	public static Number getNumber(Map<String,Object> json,String token,Number deflt) {
		Object object = get(json,token,deflt);
		if(object==null) return deflt; 
		if(Number.class.isAssignableFrom(object.getClass())) return (Number)object;
		else {
			// Text is parsed as a Double, so "12" gives 12.0. Unparsable text such as "abc" falls
			// back to deflt.
			try{ return Double.parseDouble(object.toString());} catch(NumberFormatException e) {}
			return deflt; 
		}
	}

	public static Boolean getBoolean(Map<String,Object> json,String token,Boolean deflt) {
		Object object=get(json,token,deflt);
		if(object==null) return deflt;
		if(Boolean.class.isAssignableFrom(object.getClass())) return (Boolean)object;
		if(boolean.class==object.getClass()) return (Boolean)object;
		try {
			// Any other value goes through Boolean.parseBoolean, so text other than "true" in any
			// case gives false, not deflt.
			return Boolean.parseBoolean(object.toString());
		} catch (Throwable e) {
			return deflt;
		}
	}

	@SuppressWarnings("unchecked")
  public static Map<String,Object> loadProperties(final String file, final ClassLoader classLoader){
		InputStream in=null; 
		// An Env entry named after the resource overrides it with a file system path. Without one,
		// the resource is read from the class loader inside a privileged action.
		String instr=	Env.getEnv(file,null);
		if(instr==null){
			in=AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
				@Override
				public InputStream run() {
					return classLoader.getResourceAsStream(file);
				}
			});
		} else
			try {
				in = Files.newInputStream(Paths.get(instr));
			} catch (IOException e) {
				e.printStackTrace();
			}
		// The stream is closed by try-with-resources. Any parse or cast failure is printed to
		// stderr. Every failure path ends in null.
		if(null!=in){
			try (InputStream stream = in) {
				return (Map<String,Object>)new Ason().fromJson(stream);
			} catch (Exception e) {
				System.err.println(e.toString());
			}
		}
		return null; 
	}

	public static Map<String,Object> loadProperties(final String file){
		// Prefers the thread's context class loader and falls back to the system loader when none
		// is set.
		final ClassLoader threadCL = Thread.currentThread().getContextClassLoader();
		if(threadCL != null)
			return loadProperties(file, threadCL);
		else 
			return loadProperties(file, ClassLoader.getSystemClassLoader());
	}

	public String toJson(Object obj){
		return toJson(obj,null,true);	
	}
	
	public String toJson(Object obj,DateFormat dateFormat){
		return toJson(obj,dateFormat,true);	
	}

	public void toJson(Object obj,Writer buf){
		toJson(obj, null,true,buf);	
	}

	public String toJson(Object obj,DateFormat dateFormat,boolean useDoubleQuote){
		// The compact variants pass padding -1, where the pretty variants pass 0.
		return AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, -1, false,true,false);	
	}

	public void toJson(Object obj,DateFormat dateFormat,boolean useDoubleQuote,Writer buf){
		AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, -1, false,buf,true,false);	
	}

	public String prettyJson(Object obj ,boolean useDoubleQuote){
		return prettyJson(obj,null,useDoubleQuote);	
	}

	public void prettyJson(Object obj,boolean useDoubleQuote,Writer buf){
		prettyJson(obj, null, useDoubleQuote, buf);	
	}

	public String prettyJson(Object obj){
		return prettyJson(obj,true);	
	}

	public void prettyJson(Object obj,Writer buf){
		prettyJson(obj, true, buf);	
	}

	public String prettyJson(Object obj,DateFormat dateFormat,boolean useDoubleQuote){
		// Only the String-returning pretty and padded variants hold TOJSONLOCK. try-with-resources
		// releases it even if serialization throws.
		try(ALock l=AsonUtils.TOJSONLOCK.open()){
			return AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, 0, false,true,true);	
		}
	}

	public void prettyJson(Object obj,DateFormat dateFormat,boolean useDoubleQuote,Writer buf){
		AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, 0, false,buf,true,false);	
	}

	public String toJson(Object obj,DateFormat dateFormat,boolean useDoubleQuote,int padding,boolean innerObj){
		try(ALock l=AsonUtils.TOJSONLOCK.open()){
			return AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, padding, innerObj,true,false);	
		}
	}

	public void toJson(Object obj,DateFormat dateFormat,boolean useDoubleQuote,int padding,boolean innerObj,Writer buf){
		AsonUtils.toJsonInternal(obj, dateFormat, useDoubleQuote, padding, innerObj,buf,true,false);	
	}

	@SuppressWarnings("unchecked")
  public static Collection<String> getJPaths(Object obj,int levels) {
		return getJPaths(obj, "$",levels); 
	}

	public static Collection<String> getJPaths(Object obj) {
		return getJPaths(obj,"$",-1);
	}

	public static Collection<String> getJPaths(Object obj,String base) {
		return getJPaths(obj, base, -1);
	}

	@SuppressWarnings("unchecked")
  public static Collection<String> getJPaths(Object obj,String base,int levels) {
		Collection<String> paths=Utils.newLinkedList();
		paths.add(base);
		getJPaths(getJson(obj, base, null),paths,base,levels,1);
		if(JSON_UNMOD) return Utils.unmodifiableCollection(paths);
		else return paths; 
	}

	@SuppressWarnings("unchecked")
  static void getJPaths(Object obj,Collection<String> paths,String base,int maxLevel,int curLevel) {
		if(obj==null) return;
		if(Collection.class.isAssignableFrom(obj.getClass())) {
			// At one level past maxLevel a container is cut off: collections and arrays end in
			// "[*]", and maps give their own path.
			if(maxLevel >=0 && (maxLevel+1) == curLevel) {
				paths.add(base+"[*]");
			} else {
				int i=0;
				for(Object o: (Collection<Object>)obj) {
					// Nulls are skipped but keep their index, as in the array branch.
					if(o==null) { i++; continue; }
					String e=base+".["+(i)+"]";
					getJPaths(o,paths,e,maxLevel,curLevel+1);
					i++;
				}
			}
		} else if(Map.class.isAssignableFrom(obj.getClass())) {
			if(maxLevel >=0 && (maxLevel+1) == curLevel) {
				paths.add(base); 
			} else {
				Set<?> entrySet = ((Map<?,?>)obj).entrySet();
				for(Object o:entrySet) {
					Entry<?, ?> e = (Entry<?, ?>)o;
					Object value = e.getValue();
					if(value==null) continue;
					// An entry with a null key can't form a dotted segment, so it is addressed by
					// its value instead.
					if(e.getKey()==null) {
						paths.add(base+".value('"+value+"')");
						continue;
					}
					String e2 = base+"."+e.getKey(); 
					getJPaths(value,paths,e2,maxLevel,curLevel+1);
				}
			}
		} else if(obj.getClass().isArray()) {
			if(maxLevel >=0 && (maxLevel+1) == curLevel) {
				paths.add(base+"[*]");
			} else {				
				int len=Array.getLength(obj);
				for(int i=0;i<len;i++) {
					Object o = Array.get(obj, i);
					if(o==null) continue;
					String e=base+".["+(i)+"]";
					getJPaths(o,paths,e,maxLevel,curLevel+1);
				}
			}
		}else {
			// Any non-container value is a leaf and contributes its own path.
			paths.add(base);
		}
	}

	/**
	 * Sorts descending, then reverses the list, so equal elements also end up in reversed order.
	 */
	public static void sortAsc(List<Object> list,final String sortBy){
		sortDesc(list, sortBy);
		Collections.reverse(list);
	}

	public static void sortDesc(List<Object> list,final String sortBy){
		Collections.sort(list,new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				Object obj1;
				try {
					// A missing value counts as Double.MIN_VALUE. An invalid path is reported and
					// counts as 0. Non-numeric text that can't be parsed is compared by its
					// hashCode.
					obj1 = Ason.getJson(o1, sortBy,Double.MIN_VALUE);
				} catch (InvalidJsonPathException e1) {
					e1.printStackTrace();
					obj1=0;
				}
				Object obj2;
				try {
					obj2 = Ason.getJson(o2, sortBy,Double.MIN_VALUE);
				} catch (InvalidJsonPathException e1) {
					e1.printStackTrace();
					obj2=0;
				}

				Number number1=null,number2=null;
				if(Number.class.isAssignableFrom(obj1.getClass()))
					number1=((Number)obj1);
				else{
					try{
						number1=(Double.parseDouble(obj1.toString()));
					}catch(NumberFormatException e){
						number1=(obj1.hashCode());
					}
				}
				if(Number.class.isAssignableFrom(obj2.getClass()))
					number2=(Number)obj2;
				else{
					try{
						number2=(Double.parseDouble(obj2.toString()));
					}catch(NumberFormatException e){
						number2=obj2.hashCode();
					}
				}
				// The arguments are swapped so larger values sort first.
				return Double.compare(number2.doubleValue(), number1.doubleValue());
			}
		});
	}

}
