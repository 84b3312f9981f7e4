/*
 * Enumerates six binary arithmetic operators, each with a symbol and a precedence from 1 to 6, and
 * combines two already evaluated operands. Nulls pass the other side through. A numeric pair goes
 * to the precision object chosen by Utils.getPrecision, and each constant overrides joinNumbers to
 * pick the matching operation. Any other pair is joined as text.
 */
package org.brivefen.ason;

import org.brivefen.utils.Utils;

enum ArithmeticOperators{

	ADD('+',1), 
	SUB('-',2){
		@Override
		Object joinNumbers(Object eval1,Object eval2){
			return Utils.getPrecision(eval1, eval2).sub(eval1, eval2); 
		}
	}, 
	MLT('*',3){
		@Override
		Object joinNumbers(Object eval1,Object eval2){
			return Utils.getPrecision(eval1, eval2).mlt(eval1, eval2); 
		}
	}, 
	DIV('/',4){
		@Override
		Object joinNumbers(Object eval1,Object eval2){
			return Utils.getPrecision(eval1, eval2).div(eval1, eval2); 
		}
	}, 
	MOD('%',5){
		@Override
		Object joinNumbers(Object eval1,Object eval2){
			return Utils.getPrecision(eval1, eval2).mod(eval1, eval2); 
		}
	},
	POW('^',6){
		@Override
		Object joinNumbers(Object eval1,Object eval2){
			return Utils.getPrecision(eval1, eval2).pow(eval1, eval2); 
		}
	}; 

	final char opr; 
	final int precedence;

	ArithmeticOperators(char opr,int precedence){
		this.opr=opr; 
		this.precedence=precedence; 
	}

	/**
	 * Evaluates both sub-expressions against the same object first, then wraps the combined result
	 * as a VAL expression.
	 */
	Expression eval(Expression e1,Expression e2,Object obj){
		return new Expression(join(e1.eval(obj),e2.eval(obj)), ExpressionType.VAL); 
	}
	
	/**
	 * A null operand yields the other one unchanged for every operator, so null - 5 gives 5. One
	 * Number on either side is enough to take the numeric path. Two non-numbers are always
	 * concatenated, whatever the operator.
	 */
	Object join(Object eval1,Object eval2){
		if(eval1==null&&eval2==null) return null; 
		if(eval1==null&&eval2!=null) return eval2; 
		if(eval1!=null&&eval2==null) return eval1;
		if(Number.class.isAssignableFrom(eval1.getClass())||Number.class.isAssignableFrom(eval2.getClass()))
			return joinNumbers(eval1,eval2);
		else
			return eval1.toString()+eval2.toString(); 
	}

	Object joinNumbers(Object eval1,Object eval2){
		return Utils.getPrecision(eval1, eval2).add(eval1, eval2);
	}
	
	/**
	 * An unknown symbol falls back to ADD rather than failing.
	 */
	static ArithmeticOperators getBy(char c){
		for(ArithmeticOperators o: ArithmeticOperators.values()){
			if(o.opr==c) return o; 
		}
		return ArithmeticOperators.ADD; 
	}

	static String supportedOps(){
		StringBuilder b=new StringBuilder(); 
		for(ArithmeticOperators o:ArithmeticOperators.values()) b.append(o.opr); 
		return b.toString(); 
	}

	/**
	 * Scans all constants, so it stays correct if operators are added; currently 6.
	 */
	static int maxPrecedence(){
		int p=0;
		for(ArithmeticOperators o: ArithmeticOperators.values()){
			p=Math.max(p, o.precedence); 
		}
		return p; 
	}
}
