/*
 * Chooses how an Expression's exp is evaluated against an object: VAL returns exp itself, TKN
 * looks it up as a JsonPath in the object, FNC returns the object when it is a Map holding exp as
 * a value, and PASS returns the object.
 */
package org.brivefen.ason;

import java.util.Map;

public enum ExpressionType {
	VAL,
	TKN {
		@Override
		Object eval(Expression self,Object map) {
			return JsonPath.parse(self.exp.toString()).getJsonInternal(map, null, true, false);
		}
	},
	FNC {
		@Override
		Object eval(Expression self, Object obj) {
			if(obj != null && Map.class.isAssignableFrom(obj.getClass())){
				boolean containsValue =((Map) obj).containsValue(self.exp);
			    if(containsValue) return obj;
			}
			return null;
		}
	},
	PASS {
		@Override
		Object eval(Expression self, Object obj) {
			return obj;
		}
	};
	
	Object eval(Expression self,Object map) {
		return self.exp;
	}
}
