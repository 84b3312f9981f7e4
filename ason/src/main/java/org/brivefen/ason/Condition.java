/*
 * Defines the comparison operators for condition expressions, each holding its symbol text and an
 * inExp flag. Every operator evaluates two operands that have already been resolved. The base eval
 * is the shared equality test: EEQ and EQ use it unchanged, and NEQ and NNULL build on EQ's
 * result. Numeric pairs go through the Arithmetics that Utils.getPrecision picks, Boolean pairs
 * compare by value, and other values fall back to obj2.equals(obj1).
 */
package org.brivefen.ason;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.brivefen.utils.Arithmetics;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

enum Condition {
  // equal to
  EEQ("===", true),
  // equal to
  EQ("==", true),
  // less than equal to
  LTHE("<=", true) {
    // Booleans order false before true, so false <= true holds (Boolean.compare gives -1). Other
    // non-null obj2 values fall back to equality, so "a" <= "a" is true and "a" <= "b" is false. A
    // null obj2 gives false.
    @Override
    boolean eval(Object obj1, Object obj2) {
      if (obj1 != null && Number.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Number.class.isAssignableFrom(obj2.getClass())) {
        Arithmetics precision = Utils.getPrecision(obj1, obj2);
        return precision.lthe(obj1, obj2);
      } else if (obj1 != null && Boolean.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Boolean.class.isAssignableFrom(obj2.getClass())) {
        return Boolean.compare((Boolean) obj1, (Boolean) obj2) <= 0;
      } else if (obj2 != null) {
        return obj2.equals(obj1);
      }
      return false;
    }
  },
  // greater than equal to
  GTHE(">=", true) {
    // Same dispatch as LTHE with the comparison reversed: true >= false holds because
    // Boolean.compare returns 1.
    @Override
    boolean eval(Object obj1, Object obj2) {
      if (obj1 != null && Number.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Number.class.isAssignableFrom(obj2.getClass())) {
        Arithmetics precision = Utils.getPrecision(obj1, obj2);
        return precision.gthe(obj1, obj2);
      } else if (obj1 != null && Boolean.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Boolean.class.isAssignableFrom(obj2.getClass())) {
        return Boolean.compare((Boolean) obj1, (Boolean) obj2) >= 0;
      } else if (obj2 != null) {
        return obj2.equals(obj1);
      }
      return false;
    }
  },
  // less than
  LTH("<", true) {
    // Only false < true holds for Booleans; other types still use the equality fallback.
    @Override
    boolean eval(Object obj1, Object obj2) {
      if (obj1 != null && Number.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Number.class.isAssignableFrom(obj2.getClass())) {
        Arithmetics precision = Utils.getPrecision(obj1, obj2);
        return precision.lth(obj1, obj2);
      } else if (obj1 != null && Boolean.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Boolean.class.isAssignableFrom(obj2.getClass())) {
        return Boolean.compare((Boolean) obj1, (Boolean) obj2) < 0;
      } else if (obj2 != null) {
        return obj2.equals(obj1);
      }
      return false;
    }
  },
  // greater than
  GTH(">", true) {
    @Override
    boolean eval(Object obj1, Object obj2) {
      if (obj1 != null && Number.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Number.class.isAssignableFrom(obj2.getClass())) {
        Arithmetics precision = Utils.getPrecision(obj1, obj2);
        return precision.gth(obj1, obj2);
      } else if (obj1 != null && Boolean.class.isAssignableFrom(obj1.getClass()) &&
          obj2 != null && Boolean.class.isAssignableFrom(obj2.getClass())) {
        return Boolean.compare((Boolean) obj1, (Boolean) obj2) > 0;
      } else if (obj2 != null) {
        return obj2.equals(obj1);
      }
      return false;
    }

  },
  // not equal to
  NEQ("!=", true) {
    // A single null side is unequal at once. Otherwise the result inverts EQ, so two nulls give
    // false.
    @Override
    boolean eval(Object obj1, Object obj2) {
      if (obj1 == null && obj2 != null) {
        return true;
      } else if (obj1 != null && obj2 == null) {
        return true;
      }
      return !EQ.eval(obj1, obj2);
    }

  },
  // not empty or not null
  NNULL("!", true) {
    // With a null obj2, obj1 counts as present unless it is null, an array of length 0, or a
    // Collection or Map that NullCheck reports empty; an empty list against null gives false. With
    // both sides non-null, two arrays, Collections or Maps differ when exactly one is empty. Every
    // other case, including both null, inverts EQ.
    @Override
    boolean eval(Object obj1, Object obj2) {
      if (obj1 == null && obj2 != null) {
        return true;
      } else if (obj1 != null && obj2 == null) {
        if (Collection.class.isAssignableFrom(obj1.getClass()) &&
            NullCheck.isNullOrEmpty((Collection<?>) obj1)) {
          return false;
        } else if (Map.class.isAssignableFrom(obj1.getClass()) &&
              NullCheck.isNullOrEmpty((Map<?, ?>) obj1)) {
            return false;
        } else if (obj1.getClass().isArray() &&
              Array.getLength(obj1) == 0) {
            return false;
        }
        return true;
      } else if (obj1 != null && obj2 != null){
        if (Collection.class.isAssignableFrom(obj2.getClass()) && 
              Collection.class.isAssignableFrom(obj1.getClass())) {
          if (NullCheck.isNullOrEmpty((Collection<?>) obj2) &&
              !NullCheck.isNullOrEmpty((Collection<?>) obj1)) {
            return true;
          } else if (!NullCheck.isNullOrEmpty((Collection<?>) obj2) &&
              NullCheck.isNullOrEmpty((Collection<?>) obj1)) {
            return true;
          }
        }
        if (obj2.getClass().isArray() && obj1.getClass().isArray()) {
          if (Array.getLength(obj2) == 0 &&
              Array.getLength(obj1) != 0) {
            return true;
          } else if (Array.getLength(obj2) != 0 &&
              Array.getLength(obj1) == 0) {
            return true;
          }
        }
        if (Map.class.isAssignableFrom(obj2.getClass()) &&
              Map.class.isAssignableFrom(obj1.getClass())) {
          if (NullCheck.isNullOrEmpty((Map<?, ?>) obj2) &&
                !NullCheck.isNullOrEmpty((Map<?, ?>) obj1)) {
              return true;
          } else if (!NullCheck.isNullOrEmpty((Map<?, ?>) obj2) &&
                NullCheck.isNullOrEmpty((Map<?, ?>) obj1)) {
              return true;
          }
        } 
      }
      return !EQ.eval(obj1, obj2);
    }

  },
  // have same key and value
  MATCHMAP("MM", false){
  	// One null side returns true before any cast. Otherwise both operands must be Maps, since a
  	// non-Map fails the cast, and AsonUtils.match decides the result.
  	@Override
    boolean eval(Object obj1, Object obj2) {
    	if (obj1 == null && obj2 != null) {
	      return true;
	    } else if (obj1 != null && obj2 == null) {
	      return true;
	    }
	    return AsonUtils.match((Map<String,Object>)obj1, (Map<String,Object>)obj2);
  	}
  };
  /**
   * Symbol as written in expression text, e.g. "<=" for LTHE.
   */
  final String c;
  /**
   * Only MATCHMAP passes false.
   */
  final boolean inExp;

  Condition(String c, boolean inExp) {
    this.c = c;
    this.inExp = inExp;
  }

  /**
   * Identity is checked first, so two nulls are equal. A non-null obj1 against a null obj2 reaches
   * the final false.
   */
  boolean eval(Object obj1, Object obj2) {
    if (obj1 == obj2) {
      return true;
    } else if (obj1 != null && Number.class.isAssignableFrom(obj1.getClass()) &&
        obj2 != null && Number.class.isAssignableFrom(obj2.getClass())) {
      Arithmetics precision = Utils.getPrecision(obj1, obj2);
      return precision.eq(obj1, obj2);
    } else if (obj1 != null && Boolean.class.isAssignableFrom(obj1.getClass()) &&
        obj2 != null && Boolean.class.isAssignableFrom(obj2.getClass())) {
      return ((Boolean) obj1).booleanValue() == ((Boolean) obj2).booleanValue();
    } else if (obj2 != null) {
      return obj2.equals(obj1);
    }
    return false;
  }
}
