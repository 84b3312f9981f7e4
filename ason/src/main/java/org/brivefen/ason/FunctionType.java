/*
 * Checks the arguments of an array function and stores the converted result of caller.func in
 * self.ref. Each constant accepts its own argument shapes and passes its own number as func's
 * third argument. BOTH, the default, passes a field and either 1 or a parsed count; DELIMIT passes
 * a field, 0 and an optional second string; LIMIT passes no field and either 1 or a parsed count;
 * TOKEN passes a field and -1. A wrong number of arguments raises JsonParseException naming the
 * function.
 */
package org.brivefen.ason;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

enum FunctionType {
	BOTH,
	DELIMIT {
		@Override
		void setRef(final Object[] value, JsonPath self,String[] args,JsonArrayFunctions caller) {
			if(args     == null) throw new JsonParseException("Wrong function defined! "+caller.functionName);
			else if(args.length == 1) {
			  if(NullCheck.isNullOrEmpty(args[0]))
				throw new JsonParseException("Wrong function defined! "+caller.functionName);
		      
			  // "@." is removed from the field, so "@.name" is passed as "name".
			  self.ref = AsonUtils.convert(caller.func(value,Utils.replaceAll(args[0], "@.", ""), 0,null));
			}
			else if(args.length == 2) { 
			  self.ref = AsonUtils.convert(caller.func(value,Utils.replaceAll(args[0], "@.", ""), 0, args[1]));
			}else                  throw new JsonParseException("Wrong function defined! "+caller.functionName);
		}
		 
	},
	LIMIT {
		@Override
		void setRef(final Object[] value, JsonPath self,String[] args,JsonArrayFunctions caller) {
			// With no argument, or an empty one, the count defaults to 1; a non-numeric count
			// makes Integer.parseInt throw NumberFormatException.
			if(args     == null) self.ref = AsonUtils.convert(caller.func(value,null,1,null));
			else if(args.length == 1) {
			  if(NullCheck.isNullOrEmpty(args[0]))
			    self.ref = AsonUtils.convert(caller.func(value,null,1,null));
			  else
			    self.ref = AsonUtils.convert(caller.func(value,null, Integer.parseInt(args[0]),null));
			}else                  throw new JsonParseException("Wrong function defined! "+caller.functionName);
		}
	},
	TOKEN {
		@Override
		void setRef(final Object[] value, JsonPath self,String[] args,JsonArrayFunctions caller) {
			if(args     == null) throw new JsonParseException("Wrong function defined! "+caller.functionName);
			else if(args.length == 1) {
			  if(NullCheck.isNullOrEmpty(args[0]))
			    throw new JsonParseException("Wrong function defined! "+caller.functionName);
			  self.ref = AsonUtils.convert(caller.func(value,Utils.replaceAll(args[0], "@.", ""), -1,null));
			}
			else                    throw new JsonParseException("Wrong function defined! "+caller.functionName);
		}
	};
	
	void setRef(final Object[] value, JsonPath self,String[] args,JsonArrayFunctions caller) {
		if(args     == null) throw new JsonParseException("Wrong function defined! "+caller.functionName);
		else if(args.length == 1) {
		  if(NullCheck.isNullOrEmpty(args[0]))
			   throw new JsonParseException("Wrong function defined! "+caller.functionName);
		  self.ref = AsonUtils.convert(caller.func(value,Utils.replaceAll(args[0], "@.", ""), 1,null));
		}
		else if(args.length == 2) self.ref = AsonUtils.convert(caller.func(value,Utils.replaceAll(args[0], "@.", ""), Integer.parseInt(args[1]),null));
		else                      throw new JsonParseException("Wrong function defined! "+caller.functionName);
	}
}
