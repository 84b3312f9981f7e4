/*
 * Parses an arithmetic expression text into an Expression tree, one character at a time. parseStr
 * feeds each character to nextChar, which handles quotes, whitespace and operator characters and
 * hands the rest to scan. The operand being read lives in delegate, either a VariableExpression or
 * a nested ExpressionParser for a parenthesised group. That operand moves onto stack when an
 * operator or the end of the text arrives, and unary signs are folded into numbers or into a
 * multiplication by -1. getExp then reduces the stack one precedence level at a time into a single
 * Expression, and an instance keeps its state between calls, so reset must run before each new
 * text.
 */
package org.brivefen.ason;

import java.lang.reflect.Proxy;
import java.util.Deque;
import java.util.Map;

import org.brivefen.utils.Utils;

public final class ExpressionParser implements ExpressionValue {
	
	/**
	 * Quote characters seen in the current quoted constant or inside brackets; an odd count means
	 * the reader is inside quotes.
	 */
	private int quoteCount = 0;
	/**
	 * Highest precedence of any operator pushed so far; getExp starts its reduction at this level.
	 */
	private int maxPrecedence = 0;
	/**
	 * Depth of open parentheses outside brackets; while above zero, every character goes through
	 * scan to delegate.
	 */
	private int parenCount = 0;
	/**
	 * Depth of unquoted brackets; while above zero, quotes, operators and parentheses are passed
	 * on as part of the operand.
	 */
	private int bracketCount = 0;
	
	/**
	 * The quote that opened the constant, so that the other kind of quote inside it is kept as
	 * text.
	 */
	private char quoteChar = ' ';
	/**
	 * The character before the current one, checked for an escape in front of a closing quote.
	 */
	private char prevChar  = ' ';
	

	/**
	 * Operand being read, or null between operands.
	 */
	private ExpressionValue delegate;
	/**
	 * Operands and operators in reading order with the newest at the head: push and peek work on
	 * the newest entry, and pollLast takes the oldest.
	 */
	private final Deque<Object> stack   = Utils.newDeque();
	 

 
	ExpressionParser() { }

	
	Expression parseStr(final CharSequence strExp) {
		return parseStr(strExp,ExpressionType.TKN);
	}
	
	/**
	 * An InvalidJsonPathException from a character is rethrown naming the whole text and that
	 * character's index, so the stray ')' in "2)" is reported at index 1; errors found only at the
	 * end come from getExp unwrapped.
	 */
	Expression parseStr(final CharSequence strExp,final ExpressionType inEType) {
		reset();
		
		int idx = 0;
		
		try {
		  for(;idx < strExp.length();idx++) {
			nextChar(strExp.charAt(idx),inEType);
		  }
		}catch(InvalidJsonPathException e) {
		   throw new InvalidJsonPathException("Invalid Expression \""+strExp+"\" at index "+idx,e);
		}
		final Expression exp = getExp(inEType);
		// Clearing again drops the operands held on stack; after a failure this happens at the
		// start of the next parse instead.
		reset();
		return exp;
	}
	
	
	void reset() {
		delegate   = null;
		quoteCount = 0;
		parenCount = 0;
		maxPrecedence = 0;
		bracketCount = 0;
		quoteChar = ' ';
		prevChar = ' ';
		stack.clear();
	}
	
   @Override
	public void nextChar(final char nc,final ExpressionType eType) {
		
		final boolean isOuter = (parenCount == 0);
		if(isOuter) {
		   if((nc == AsonUtils.SINGLE_QUOTE) || (nc == AsonUtils.DOUBLE_QUOTE)) {
			   // Quotes inside brackets belong to the operand but are still counted, so that scan
			   // ignores brackets inside quoted text.
			   if(bracketCount > 0) {
				   quoteCount ++;
				   delegate.nextChar(nc,eType);
			   }else {
			     handleConstantStart(nc,prevChar,eType);
			   }
			}else if((nc == AsonUtils.CR_CHT) || (nc == AsonUtils.EOL_CHT) || (nc == ' ') || (nc == '\t')) {
			  // whitespace only counts inside an open quote
			  if((quoteCount & 1) == 1) delegate.nextChar(nc,eType);
			}else if(AsonUtils.ARITHMETIC_OPS.indexOf(nc) != -1) {
		      if(bracketCount > 0) {
		        delegate.nextChar(nc,eType);
		      }else {
		       handleArithmeticOperation(nc,eType);
		      }
		   }else {
		     scan(nc,eType);
		   }
		}else {
			scan(nc,eType);
		}
		// Kept after every character so that handleConstantStart can spot an escaped quote.
		prevChar = nc;
	}
	
	private void scan(final char nc,final ExpressionType eType) {
	   if(delegate == null) {
		 createValueExpression(nc,eType);
	   }else{
		 if(nc == '[') {
		   // Only unquoted brackets count, so in "a[']']" the quoted ']' leaves the depth at 1 and
		   // the last one closes it.
		   if(((quoteCount & 1) == 0)) bracketCount++;
		   delegate.nextChar(nc,eType);
		 }else if(nc == ']') {
		   if(((quoteCount & 1) == 0)) {
			   bracketCount--;
			   if(bracketCount < 0) throw new InvalidJsonPathException();
			   // The quotes counted inside the brackets are done with once they all close.
			   if(bracketCount == 0) quoteCount = 0;
		   }
		   delegate.nextChar(nc,eType);
		 }else if(nc == '('){
		   if(bracketCount > 0) {
			 delegate.nextChar(nc,eType);
		   }else if(delegate.isNumber()) {
			 // a number followed by '(' means implicit multiplication
			 stack.push(delegate);
			 stack.push(ArithmeticOperators.MLT);
			 maxPrecedence = Math.max(maxPrecedence,ArithmeticOperators.MLT.precedence);
			 delegate = new ExpressionParser();
			 parenCount++;
		   }else {
		     parenCount++;	
	  	     delegate.nextChar(nc,eType);
		   }
		}else if(nc == ')'){
		   if(bracketCount > 0) {
			 delegate.nextChar(nc,eType);
		   }else {
		     if(parenCount <= 0) throw new InvalidJsonPathException();
		     parenCount--;
		     handleChainClose(nc,eType);
		   }
		}else{
		  delegate.nextChar(nc,eType);
		}
	   }
	}
	
	/**
	 * When the last open parenthesis closes, a nested group is pushed as one operand and delegate
	 * is cleared. A VariableExpression that is not a number gets the ')' instead, as the end of
	 * its argument list, and stays pending. Inner closes are passed on so that the nested parser
	 * matches them itself.
	 */
	private void handleChainClose(final char nc,final ExpressionType eType) {
	    if(parenCount == 0) {
		   if((!VariableExpression.class.isAssignableFrom(delegate.getClass()) || delegate.isNumber())){
		     pushExpVal(false,eType);
		     delegate = null;
		   }else {
			 delegate.nextChar(nc,eType);
		   }
		}else{
		   delegate.nextChar(nc,eType);
		}
	}
	
	/**
	 * Chooses the kind of operand from its first character: '.' or a digit starts a
	 * VariableExpression(true,true), '(' starts a nested parser, and anything else starts a plain
	 * VariableExpression. A minus just before it is moved into the operand by handleNumberSign.
	 */
	private void createValueExpression(final char nc,final ExpressionType eType) {
	   if(nc == '.') {
		 if(stack.isEmpty()) delegate = new VariableExpression(true,true);
		 else {
		   final Object peek = stack.peek();
		   if(ArithmeticOperators.class.isAssignableFrom(peek.getClass())) {
		     delegate = new VariableExpression(true,true);
		     handleNumberSign(eType, peek);
		   }else if(ExpressionValue.class.isAssignableFrom(peek.getClass())){
		     // A quoted constant followed by '.' is taken off the stack, and its text becomes the
		     // start of the new VariableExpression.
		     if(((ExpressionValue)peek).isConstant())  {
			   stack.pop();
			   delegate = new VariableExpression(peek.toString());
		     }else {
			   delegate = new VariableExpression(true,true);
		     }
		   }
		 }
		 delegate.nextChar(nc, eType);
	   }else if(AsonUtils.isNumChar(nc)) {
		 delegate = new VariableExpression(true,true);
		 if(!stack.isEmpty()) {
		   final Object peek = stack.peek();
		   if(ArithmeticOperators.class.isAssignableFrom(peek.getClass())) {
			 handleNumberSign(eType, peek);
           }
		 }
		 delegate.nextChar(nc, eType);
	   }else if(nc == '(') {
	      // An operand already on the stack, such as the closed group in "(1)(2)", is joined to
	      // the new group by an implied MLT.
	      if(!stack.isEmpty() && !ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
	        stack.push(ArithmeticOperators.MLT);
 		    maxPrecedence = Math.max(maxPrecedence,ArithmeticOperators.MLT.precedence);
	  	  }
		  delegate = new ExpressionParser();
		  parenCount++;
	   }else if(nc == ')') {
		   throw new InvalidJsonPathException(")");
	   }else{
		 delegate = new VariableExpression();
		 delegate.nextChar(nc, eType);
	   }
	}

	/**
	 * Moves a minus sign into the number being read. For "5-3" the stack holds 5 and SUB: SUB is
	 * popped, ADD takes its place because 5 is an operand, and the number receives '-' then '3',
	 * giving 5 + -3. With no operand below, as in "-3" or "5*-3", no ADD is added, and other
	 * operators are left alone.
	 */
	void handleNumberSign(final ExpressionType eType, final Object peek) {
		final ArithmeticOperators aop = (ArithmeticOperators)peek;
		if(aop == ArithmeticOperators.SUB) {
 		  stack.pop();
		  if(!stack.isEmpty() && !ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())){
		    stack.push(ArithmeticOperators.ADD);
		    maxPrecedence = Math.max(maxPrecedence,ArithmeticOperators.ADD.precedence);
		  }
		  delegate.nextChar(ArithmeticOperators.SUB.opr,eType);
		}
	}
  
	/**
	 * Reads a quoted constant outside brackets. An even count opens one. A matching unescaped
	 * quote closes it; the count must then be exactly 2, and the constant must start the stack or
	 * follow an operator. A quote of the other kind, or one escaped by the previous character, is
	 * kept as text.
	 */
	private void handleConstantStart(final char nc,final char prevChar,final ExpressionType eType) {
	    if(((quoteCount & 1) == 0)) {
		  // A quote right after a pending operand would start a second operand with no operator.
		  if(delegate != null) throw new InvalidJsonPathException(delegate.toString());
		  quoteChar = nc;
		  delegate = new VariableExpression(true);
		  delegate.nextChar(nc,eType);
	      quoteCount++;
		}else if(quoteChar == nc) {
			if(AsonUtils.ESC_CHT == prevChar) {
			  delegate.nextChar(nc,eType);
			}else {
		   	  quoteCount++;
		   	  delegate.nextChar(nc,eType);
			  if (quoteCount != 2) {
		        throw new InvalidJsonPathException(delegate.toString());
			  }
			  if(!stack.isEmpty() && !ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
				  throw new InvalidJsonPathException(delegate.toString());
			  }
			  stack.push(delegate);
		   	  quoteCount = 0;
		   	  delegate = null;
			}
		} else {
		  delegate.nextChar(nc,eType);
		}
	}
	
	/**
	 * With no pending operand the character follows another operator or the start. Two signs in a
	 * row, as in "5+-3" or "--3", are refused, while "5*-3" is allowed and its '-' later folds
	 * into the number. A pending operand is finished and pushed before the operator.
	 */
	private void handleArithmeticOperation(final char nc,final ExpressionType eType) {
	    if(delegate == null) {
			final ArithmeticOperators aop = ArithmeticOperators.getBy(nc);
			if(!stack.isEmpty() && ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
			  final char cOpr = ((ArithmeticOperators)stack.peek()).opr; 	
			  if("+-".indexOf(nc) != -1 && "+-".indexOf(cOpr) != -1) {
				 throw new InvalidJsonPathException(""+nc+cOpr);
			  }
			}
			stack.push(aop);
			maxPrecedence = Math.max(maxPrecedence,aop.precedence);
	    }else {
			// When delegate reports an exponent number, a following '+' or '-' is fed to it as
			// part of the number rather than taken as an operator.
			if(delegate.isNumber() && delegate.isExpoNumber()  && (nc == '+' || nc == '-')) {
				 delegate.nextChar(nc,eType);
			 }else {
       		   pushExpVal(false,eType);
               delegate = null;
               final ArithmeticOperators aop = ArithmeticOperators.getBy(nc);
	           stack.push(aop);
		       maxPrecedence = Math.max(maxPrecedence,aop.precedence);
			 }
	    }
	}
	
	/**
	 * Moves the finished delegate onto the stack, settling unary signs and implied multiplication.
	 * close is true only at the end of input, where unclosed parentheses or brackets are an error.
	 */
	private void pushExpVal(final boolean close,final ExpressionType eType) {

	    if(close && (parenCount > 0 || bracketCount > 0)) {
		   if(parenCount > 0)
	         throw new InvalidJsonPathException("("+delegate.toString());
		   else if(bracketCount > 0) 
	         throw new InvalidJsonPathException(delegate.toString());
		}	
		
		if(stack.isEmpty()) {
		  stack.push(delegate);
		}else if(!stack.isEmpty() && ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())) {
		  // A lone SUB is a leading minus, as in "-(2+3)", and becomes -1 times the operand; a
		  // lone ADD is simply dropped.
		  if((stack.size() == 1) && stack.peek() == ArithmeticOperators.SUB) {
			  stack.pop();
			  stack.push(new Expression(new Expression(Integer.valueOf(-1), ExpressionType.VAL),delegate.getExp(eType),ArithmeticOperators.MLT));
		  } else if((stack.size() == 1) && stack.peek() == ArithmeticOperators.ADD) {
			  stack.pop();
			  stack.push(delegate);
		  } else if((stack.peek() == ArithmeticOperators.SUB) || (stack.peek() == ArithmeticOperators.ADD)) {
			  Object obj = stack.pop();
			  if((stack.peek() == ArithmeticOperators.MLT) || (stack.peek() == ArithmeticOperators.DIV) || (stack.peek() == ArithmeticOperators.MOD)) {
				if(obj == ArithmeticOperators.ADD) {
				  stack.push(delegate);
				}else {
					stack.push(new Expression(new Expression(Integer.valueOf(-1), ExpressionType.VAL),delegate.getExp(eType),ArithmeticOperators.MLT));
				}
			  }else {
				  stack.push(obj);
				  stack.push(delegate);
		      }
		  } else {
			stack.push(delegate);
		  }
		}else if(!stack.isEmpty() && !ArithmeticOperators.class.isAssignableFrom(stack.peek().getClass())){
		  // An operand directly after another is joined by an implied MLT when it is a number, or
		  // when it is a name right after a closed group as in "(2)x"; a constant is pushed as it
		  // is.
		  if(delegate.isNumber() || (VariableExpression.class.isAssignableFrom(delegate.getClass()) && ExpressionParser.class.isAssignableFrom(stack.peek().getClass()))) {
	        stack.push(ArithmeticOperators.MLT);
 		    maxPrecedence = Math.max(maxPrecedence,ArithmeticOperators.MLT.precedence);
		    stack.push(delegate);
	      }else if(delegate.isConstant()){
		    stack.push(delegate);
		    quoteCount = 0;
		  }else {
			  throw new InvalidJsonPathException(delegate.toString());
		  }
		}else { 
		  throw new InvalidJsonPathException(delegate.toString());
		}
	}
	
	   
	/**
	 * Finishes any pending operand, then folds the stack; a single entry is returned through
	 * toExp. Otherwise each level from maxPrecedence down to 1 joins its operators with their
	 * neighbours, so higher levels bind first. An operator lacking an entry on either side, as in
	 * "2*" or "*3", fails with that operator's character.
	 */
	@Override
	public Expression getExp(final ExpressionType eType) {
		if(delegate != null) {
			if((quoteCount & 1) == 1) { // Unfinished Quote.
		        throw new InvalidJsonPathException(delegate.toString());
			}else {
		      pushExpVal(true,eType);
		      delegate = null;
			}
		}
		if(stack.size() == 0) {
		    // Nothing was read, as in "" or "()".
		    throw new InvalidJsonPathException();
		}else if(stack.size() == 1) {
			return toExp(stack.pop(),eType);
		}
		final Deque<Object> bstack = Utils.newDeque();
		// With no operator recorded, every level of ArithmeticOperators is scanned.
		if(maxPrecedence == 0) maxPrecedence = ArithmeticOperators.maxPrecedence();
		// reduce operators from the highest precedence level down to the lowest
		for(int level = maxPrecedence; level > 0;level--) {
			// Entries are taken oldest first, so "a-b-c" is (a-b)-c; POW alone takes them newest
			// first, so "2^3^2" is 2^(3^2). A matching operator joins the entry taken before it,
			// now on bstack, and the next entry of stack. The result goes back on stack to be taken
			// next.
			final boolean rightToLeft = (level == ArithmeticOperators.POW.precedence);
			while(!stack.isEmpty()) {
				final Object pop = rightToLeft ? stack.pop() : stack.pollLast();
				if(ArithmeticOperators.class.isAssignableFrom(pop.getClass())) {
					final ArithmeticOperators aop = (ArithmeticOperators)pop;
					if(aop.precedence == level) {
						if(!bstack.isEmpty() && !stack.isEmpty()) {
							final Expression exp = rightToLeft ? new Expression(toExp(stack.pop(),eType),toExp(bstack.pop(),eType),aop)
									: new Expression(toExp(bstack.pop(),eType),toExp(stack.pollLast(),eType),aop);
							if(stack.isEmpty() && bstack.isEmpty())
								return exp;
							else if(rightToLeft)
								stack.push(exp);
							else
								stack.addLast(exp);
						}else{
						  throw new InvalidJsonPathException(""+aop.opr);
						}
					} else {
					  bstack.push(pop);
					}
				}else{
				  bstack.push(pop);
				}
			}
			// Refilling stack in the order bstack was filled restores oldest-to-newest order for
			// the next level.
			while(!bstack.isEmpty()) {
			  stack.push(rightToLeft ? bstack.pop() : bstack.pollLast());
			}
		}
		// Reached only if no level joined the entries into one Expression.
		return null;
	}
	
	/**
	 * Turns a stack entry into an Expression: a ready Expression passes through, and operands and
	 * nested parsers build theirs through getExp. Primitives, numbers and dates become VAL
	 * constants, and any other object is parsed from its text.
	 */
	private Expression toExp(final Object toExp,final ExpressionType eType) {
		if(toExp == null) return null;
	    Class<? extends Object> cls = toExp.getClass();
		if(Expression.class.isAssignableFrom(cls)) {
			 return (Expression)toExp;
        }else if(ExpressionValue.class.isAssignableFrom(toExp.getClass())) {
			return ((ExpressionValue)toExp).getExp(eType);
		}else if(Utils.isPrimitiveOrNumberOrDate(toExp.getClass())) {
			return new Expression(toExp,ExpressionType.VAL);
		}else {
		  return Expression.parse(toExp.toString(), eType,false);
		}
	}
	
	/**
	 * Wraps map in a dynamic proxy over AsonUtils.INTERFACES_MAPS whose calls go to a
	 * ProxyExpAsonInvoker holding the map and a JsonRef to it, then passes the proxy to
	 * Utils.unmodifiableMap.
	 */
	public static <K,V> Map<K,V> eval(Map<K,V> map) {
		Map<K,V> pmap = (Map<K, V>) Proxy.newProxyInstance(AsonUtils.CLASS_LOADER,
				AsonUtils.INTERFACES_MAPS,new ProxyExpAsonInvoker(map,new JsonRef(map)));
		return Utils.unmodifiableMap(pmap);
	  }
	
	/**
	 * Gives the pending operand's text for error messages, or "" between operands.
	 */
	@Override
	public String toString() {
	  if(delegate == null) {
	    return "";
	  }else {
		return delegate.toString();
	  }
	}

	/**
	 * Reporting false keeps a nested group out of this parser's number checks, such as the implied
	 * multiplication before '('.
	 */
	@Override
	public boolean isNumber() {
		return false;
	}
	
	@Override
	public boolean isExpoNumber() {
		return false;
	}

	@Override
	public boolean isConstant() {
		return false;
	}
	
	/**
	 * Each call uses a new parser, so no counters or stack carry over from an earlier parse; the
	 * text is read as TKN.
	 */
	public static Expression parse(CharSequence str) {
		return new ExpressionParser().parseStr(str);
	}
}
