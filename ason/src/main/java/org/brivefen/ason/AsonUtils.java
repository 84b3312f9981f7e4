/*
 * Static helpers for the Ason JSON code. They parse JSON text into native maps, lists and values,
 * turn number tokens written in several bases into numbers, read and write nested values along
 * paths, convert collections into typed arrays, and write objects back out as JSON text. Writing
 * does not recurse directly: toJsonInternal seeds a deque of runner tasks through toJson, then
 * pops and runs them until the deque is empty. Each task may push further tasks, so helpers push
 * closing parts first and opening parts last to get forward output order. Two Threadlocal stacks
 * record the current root and current main object, and a ThreadLocal flag is set while a write is
 * in progress.
 */
package org.brivefen.ason;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.TimeUnit;

import org.brivefen.utils.ALock;
import org.brivefen.utils.AsonConstant;
import org.brivefen.utils.Env;
import org.brivefen.utils.Fraction;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Threadlocal;
import org.brivefen.utils.Utils;

final class AsonUtils {
    /**
     * Written for null values and null map keys, and compared case-insensitively when parsing
     * tokens and char sequences, so "NULL" also reads as null.
     */
    static final String NULL_CONSTANT_VALUE = "null";
    static final ClassLoader CLASS_LOADER                = Ason.class.getClassLoader();

    static final Class<?>[] INTERFACES_MAPS               = new Class[] { Map.class };
    static final Class<?>[] INTERFACES_LISTS                = new Class[] { List.class };
    static final Class<?>[] INTERFACES_SETS               = new Class[] { Set.class };
    static final Class<?>[] INTERFACES_DQUEUE           = new Class[] { Deque.class };
    static final Class<?>[] INTERFACES_QUEUE               = new Class[] { Queue.class };
    static final Class<?>[] INTERFACES_NSETS          = new Class[] { NavigableSet.class };
    static final Class<?>[] INTERFACES_SSETS            = new Class[] { SortedSet.class };
    static final Class<?>[] INTERFACES_COLLS            = new Class[] { Collection.class };
    static final Class<?>[] INTERFACES_MAP_ENTRIES   = new Class[] { Map.Entry.class };
    static final Class<?>[] INTERFACES_ITERATORS       = new Class[] { Iterator.class };

    static final char DOUBLE_QUOTE = '"';
    static final char SINGLE_QUOTE = '\'';

    /**
     * Punctuation used by splitStr and the writer: CMA_CHT separates items, SEP_CHT follows every
     * key, and ESC_CHT before a quote marks that quote as escaped in splitStr.
     */
    static final char CMA_CHT                = ',';
    static final char SEP_CHT                 = ':';
    static final char STAR_CHT              = '*';
    static final char FRWD_CHT                         = '/';
    static final char ESC_CHT             = '\\';
    static final char EOL_CHT       = '\n';
    static final char CR_CHT  = '\r';

    /**
     * The writer wraps maps and POJOs in the chain brackets and collections and arrays in the
     * block brackets. getDeep and parseCondition look for the same characters to spot index
     * segments and map-pattern segments.
     */
    static final char CLOSE_CHAIN_BRKT = '}';
    static final char OPEN_CHAIN_BRKT   = '{';
    static final char CLOSE_BLOCK_BRKT = ']';
    static final char OPEN_BLOCK_BRKT    = '[';

    /**
     * Indent unit for pretty output, read from "brivefen.json.padding", with a tab as the default.
     */
    private static final String PADDING = Env.getEnv("brivefen.json.padding", "\t");
    /**
     * Filled once by the static block and then wrapped unmodifiable. getFunction scans it in
     * insertion order and returns the first entry that accepts a path, so the order of the adds
     * decides which function wins when several could match.
     */
    static final Collection<JsonArrayFunctions> FUNCTION_LIST;

    final static String CLOSE_CURVE         = ")";
    final static String START_WITH_AT       = "@.";
    /**
     * parseExp replaces these two markers with the last index and the length of the array being
     * indexed.
     */
    private static final String LAST_JSON_FN = "last()";
    private static final String JSON_LENGTH  = "@.length";
    final static char DOT_CHAR    = '.';
    final static char SPACE_CHAR  = ' ';
    final static char TAB_CHAR    = '\t';
    final static String VOID_STR  = "";
    final static String SUFFIX_LIST_JSON = "']";
    final static String PREFIX_LIST_JSON = "['";
    final static String COMMA = ",";
    final static String COLON = ":";
    final static String ROOT_ELEMENT = "$";
    final static String TYPE_FN = "type()";
    final static String SIZE_FN = "size()";
    final static String STR_FN  = "toString()";
    final static String NUM_FN  = "toNum()";
    final static String ALL_ELEMENTS = "*";
    final static String ALL_DESCENDANTS = "..";
    final static String THIS_ELEMENT = "this";

    static {
        // Registers sixteen functions: seven of TOKEN type, one DELIMIT, two LIMIT, and six built
        // with the one-argument constructor, whose type is set inside JsonArrayFunctions.
        Collection<JsonArrayFunctions> list = Utils.newArrList();
        list.add(new JsonArrayFunctions("rsrt", FunctionType.TOKEN));
        list.add(new JsonArrayFunctions("sort", FunctionType.TOKEN));
        list.add(new JsonArrayFunctions("mean", FunctionType.TOKEN));
        list.add(new JsonArrayFunctions("median", FunctionType.TOKEN));
        list.add(new JsonArrayFunctions("range", FunctionType.TOKEN));
        list.add(new JsonArrayFunctions("stddev", FunctionType.TOKEN));
        list.add(new JsonArrayFunctions("avg", FunctionType.TOKEN));
        list.add(new JsonArrayFunctions("sum", FunctionType.DELIMIT));
        list.add(new JsonArrayFunctions("first", FunctionType.LIMIT));
        list.add(new JsonArrayFunctions("last", FunctionType.LIMIT));
        list.add(new JsonArrayFunctions("top"));
        list.add(new JsonArrayFunctions("highest"));
        list.add(new JsonArrayFunctions("max"));
        list.add(new JsonArrayFunctions("bottom"));
        list.add(new JsonArrayFunctions("lowest"));
        list.add(new JsonArrayFunctions("min"));
        FUNCTION_LIST = Utils.unmodifiableCollection(list);
    }

    /**
     * Stack of the main objects currently being written. get(null) goes through the factory, which
     * supplies a new linked list when none exists yet. The pop and peek helpers call get() and
     * guard against null and empty, so they work even if nothing was ever pushed.
     */
    private static final Threadlocal<List<Object>> THIS_STACK = new Threadlocal<>(new Threadlocal.Factory<List<Object>>() {
        @Override
        public List<Object> create(Map<String, Object> params) {
            return Utils.newLinkedList();
        }
    });

    /**
     * Stack of the top-level objects passed to toJsonInternal, so nested write calls each see
     * their own root on top and restore the outer one when they finish.
     */
    private static final Threadlocal<List<Object>> ROOT_STACK = new Threadlocal<>(new Threadlocal.Factory<List<Object>>() {
        @Override
        public List<Object> create(Map<String, Object> params) {
            return Utils.newLinkedList();
        }
    });

    /**
     * When isMain is true, pushes obj and returns a handle whose close pops it again. When isMain
     * is false, both the push and the close do nothing. toJson opens it in try-with-resources, so
     * the entry is removed even if writing throws.
     */
    static PushWrap pushWrap(Object obj, boolean isMain) {
        if (isMain) {
            THIS_STACK.get(null).add(obj);
        }

        return new PushWrap() {
            @Override
            public void close() {
                if (isMain) {
                    AsonUtils.popThisStack(obj);
                }
            }
        };
    }

    static void pushThisStack(Object obj) {
        THIS_STACK.get(null).add(obj);
    }

    static void pushRootStack(Object obj) {
        ROOT_STACK.get(null).add(obj);
    }

    static void popThisStack(Object obj) {
        popStack(THIS_STACK, obj);
    }

    static void popRootStack(Object obj) {
        popStack(ROOT_STACK, obj);
    }

    /**
     * Removes the top entry only when it is the very same reference as obj (compared with ==). A
     * mismatched pop leaves the stack as it is and does not drop another caller's entry.
     */
    private static void popStack(Threadlocal<List<Object>> tls, Object obj) {
        List<Object> stack = tls.get();
        if (stack != null && !stack.isEmpty() && stack.get(stack.size() - 1) == obj) {
            stack.remove(stack.size() - 1);
        }
    }

    /**
     * Returns the top of the stack without removing it, or null when the stack is missing or
     * empty.
     */
    static Object getThisObj() {
        return peekStack(THIS_STACK);
    }

    static Object getRootObj() {
        return peekStack(ROOT_STACK);
    }

    private static Object peekStack(Threadlocal<List<Object>> tls) {
        List<Object> stack = tls.get();
        if (stack != null && !stack.isEmpty()) {
            return stack.get(stack.size() - 1);
        }

        return null;
    }

    /**
     * Non-null only between TOJSONLOCK.lock() and unlock(). isToJson reports whether the current
     * thread is inside a toJsonInternal call.
     */
    final static ThreadLocal<JsonRef> TOJSONFLAG = Utils.newThreadLocal();

    static boolean isToJson() {
        return TOJSONFLAG.get() != null;
    }

    /**
     * Reads the walker's current reference from its root when one is set, and otherwise from its
     * tokenizer.
     */
    static Object getFromJson(JsonWalker walker) {
        if (walker.root == null) {
            return walker.tokenizer.get(walker.ref);
        } else {
            return walker.root.get(walker.ref);
        }
    }

    /**
     * Shared marker that lock() stores into TOJSONFLAG; only whether the flag is null matters.
     */
    final static JsonRef REF = new JsonRef();

    /**
     * Used only to set and clear TOJSONFLAG: lock() sets it to REF and unlock() clears it. The try
     * methods always return false and newCondition returns null, so no mutual exclusion comes from
     * the methods shown. toJsonInternal obtains it through open() in try-with-resources.
     */
    final static ALock TOJSONLOCK = new ALock() {
        public void unlock() {
            TOJSONFLAG.set(null);
        }

        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return false;
        }

        public boolean tryLock() {
            return false;
        }

        public java.util.concurrent.locks.Condition newCondition() {
            return null;
        }

        public void lockInterruptibly() throws InterruptedException {
        }

        public void lock() {
            TOJSONFLAG.set(REF);
        }
    };

    /**
     * String of the supported operator characters. parseExp tests membership with indexOf to find
     * where a new term starts.
     */
    static final String ARITHMETIC_OPS = ArithmeticOperators.supportedOps();

    /**
     * Quote-aware split that strips the surrounding quotes from each quoted piece.
     */
    static String[] splitStr(String txt, String pattern) {
        return splitStr(txt, pattern, true);
    }

    /**
     * Splits txt on pattern only where no quote is open. Open quotes are tracked by the parity of
     * the sq and dq counters. A null or empty txt gives null, and an empty pattern gives the whole
     * text as the only piece. Example with pattern ".": "'a.b'.c" gives ["a.b", "c"], because the
     * first dot falls inside the single quotes and is kept.
     */
    static String[] splitStr(String txt, String pattern, boolean noQuotes) {
        if(NullCheck.isNullOrEmpty(txt)) {
            return null;
        }

        if(NullCheck.isNullOrEmpty(pattern)) {
            return new String[] { txt };
        }

        char[] txtCharArray = txt.toCharArray();
        Collection<String>  arr = new ArrayList<>();
        StringBuilder       b   = new StringBuilder();
        int                 dq  = 0;
        int                 sq  = 0;
        char                c;
        for (int i = 0; i < txtCharArray.length; i++) {
            c = txtCharArray[i];

            // The first character has no predecessor, so only later characters can be escaped; the
            // first character just counts a quote if it is one.
            if (i > 0) {
                // A double quote inside an open single quote, or a single quote inside an open
                // double quote, is taken as a literal and not counted.
                if ((c == SINGLE_QUOTE || c == DOUBLE_QUOTE)
                        && !((sq & 1) == 1 && c == DOUBLE_QUOTE)
                        && !((dq & 1) == 1 && c == SINGLE_QUOTE)
                        ) {
                    // An escaped quote inside an open quote drops the backslash already buffered
                    // and keeps the quote, without counting it. An escaped quote outside any quote
                    // is rejected as an invalid path.
                    if (txtCharArray[i - 1] == ESC_CHT) {
                        if ((sq & 1) == 0 && (dq & 1) == 0) {
                            throw new InvalidJsonPathException(txt);
                        } else {
                            String substring = b.substring(0, b.length() - 1);
                            b = new StringBuilder(substring);
                        }
                    } else {
                        if (c == SINGLE_QUOTE) {
                            sq++;
                        } else if (c == DOUBLE_QUOTE) {
                            dq++;
                        }
                    }
                }

                b.append(c);
            } else {
                if (c == SINGLE_QUOTE) {
                    sq++;
                } else if (c == DOUBLE_QUOTE) {
                    dq++;
                }

                b.append(c);
            }

            // A split is allowed only when both quote counts are even, meaning no quote is open,
            // and the buffer ends with the pattern.
            if ((sq % 2 == 0 && dq % 2 == 0)) {
                if (b.length() >= pattern.length()
                        && b.indexOf(pattern, b.length() - pattern.length()) != -1) {
                    // The piece had no quotes at all, so only the trailing pattern is cut off.
                    if (sq <= 0 && dq <= 0) {
                        arr.add(b.substring(0, b.length() - pattern.length()));
                    } else {
                        // A quoted piece must start and end with the same kind of quote; with a
                        // one-character pattern, c2 is the last character before that pattern.
                        // noQuotes strips both quotes and the pattern; otherwise the piece keeps
                        // its quotes and the trailing pattern. Example: "'a.b'." becomes "a.b" as
                        // substring(1, 4).
                        char c1 = b.charAt(0);
                        char c2 = b.charAt(b.length() - 2);

                        if ((c1 == SINGLE_QUOTE && c2 == SINGLE_QUOTE)
                                || (c1 == DOUBLE_QUOTE && c2 == DOUBLE_QUOTE)) {
                            if (noQuotes) {
                                arr.add(b.substring(1, b.length() - pattern.length() - 1));
                            } else {
                                arr.add(b.toString());
                            }
                        } else {
                            throw new InvalidJsonPathException(txt);
                        }
                    }

                    // The counters reset with each piece, so the quote checks apply to one piece
                    // at a time.
                    b   = new StringBuilder();
                    sq  = 0;
                    dq  = 0;
                }
            }
        }

        // Text after the last separator becomes the final piece under the same quote rules. Here
        // the closing quote is the last character, since no pattern follows it.
        if (b.length() > 0) {
            if (sq <= 0 && dq <= 0) {
                arr.add(b.toString());
            } else {
                char c1 = b.charAt(0);
                char c2 = b.charAt(b.length() - 1);

                if ((c1 == SINGLE_QUOTE && c2 == SINGLE_QUOTE)
                        || (c1 == DOUBLE_QUOTE && c2 == DOUBLE_QUOTE)) {
                    if (noQuotes) {
                        arr.add(b.substring(1, b.length() - 1));
                    } else {
                        arr.add(b.toString());
                    }
                } else {
                    throw new InvalidJsonPathException(txt);
                }
            }
        }

        String[] retArr = new String[arr.size()];
        int      i      = 0;

        for (String s : arr)
            retArr[i++] = s;

        return retArr;
    }

    /**
     * Walks nested maps along a dot path. A plain segment "name" is a map lookup. "name[n]" takes
     * element n of the collection under name, in toArray order. "name[{...}]" takes the first map
     * element that contains every key and value of the parsed JSON. Any missing step, empty
     * collection, index past the end or null final value gives deflt. Example: "a.b[1].c" on
     * {a:{b:[{c:1},{c:2}]}} gives 2.
     */
    static Object getDeep(Map<String, Object> json, String token, Object deflt) {
        if(NullCheck.isNullOrEmpty(token)) {
            return deflt;
        }

        // Uses the literal split, not the quote-aware one, so a key that contains a dot cannot be
        // addressed here.
        String[] split = split(token, ".");
        Map<String, Object> obj = json;
        for (int i = 0; i < split.length; i++) {
            if(obj == null) {
                return deflt;
            }

            String s = split[i];
            int indexOf = s.indexOf(OPEN_BLOCK_BRKT);
            if (indexOf != -1) {
                int li = s.indexOf(CLOSE_BLOCK_BRKT);

                String substring = s.substring(indexOf + 1, li);
                try {
                    // block
                    int index = Integer.parseInt(substring);
                    s = s.substring(0, indexOf);
                    Collection<Object> list = (Collection<Object>) obj.get(s);
                    if (NullCheck.isNullOrEmpty(list)) {
                        return deflt;
                    } else {
                        // An index equal to or beyond the size gives deflt. Example: "b[2]" on a
                        // list of two elements.
                        if (list.size() <= index) {
                            return deflt;
                        }

                        if (i != split.length - 1) {
                            // An intermediate indexed element must be a map, because the next
                            // segment looks keys up in it.
                            obj = (Map<String, Object>) list.toArray()[index];
                        } else {
                            return list.toArray()[index];
                        }
                    }

                } catch (NumberFormatException e) {
                    // try a map
                    if((substring.indexOf(OPEN_CHAIN_BRKT) != -1 && substring.indexOf(CLOSE_CHAIN_BRKT) != -1)) {
                        Map<String, Object> fromJson = (Map<String, Object>) new Ason().fromJson(substring);
                        s = s.substring(0, indexOf);
                        Collection<Object> list = (Collection<Object>) obj.get(s);
                        // With no matching element the walk ends and deflt is returned.
                        obj = null;
                        if (NullCheck.isNullOrEmpty(list)) {
                            return deflt;
                        } else {
                            // Elements that are not maps are skipped. The first matching map ends
                            // the search, either as the result on the last segment or as the next
                            // map to walk.
                            for(Object o: list) {
                                if(Map.class.isAssignableFrom(o.getClass())) {
                                    if(match(fromJson, (Map<String, Object>)o)) {
                                        if (i == split.length - 1) {
                                            return (Map<String, Object>)o;
                                        } else {
                                            obj =  (Map<String, Object>)o;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        return deflt;
                    }
                }
            } else {
                Object next = obj.get(s);
                if (i == split.length - 1) {
                    if (next == null) {
                        return deflt;
                    } else {
                        return next;
                    }
                } else {
                    // A missing or null intermediate value becomes obj, and the null check at the
                    // top of the next pass returns deflt.
                    obj = (Map<String, Object>) next;
                }
            }
        }

        // Reached when the last segment is a map pattern with no match, because the loop then ends
        // with obj set to null.
        return deflt;
    }

    /**
     * Returns true when lobj holds every key of fromJson with an equal, non-null value; extra keys
     * in lobj are allowed. The same reference always matches, while an empty or null pattern never
     * matches a different map. Values are compared with equals, so numbers must have the same
     * boxed type: an Integer 1 does not equal a Short 1. Example: {a:1} matches {a:1, b:2}.
     */
    static boolean match(Map<String, Object> fromJson, Map<String, Object> lobj) {
        if (fromJson == lobj) {
            return true;
        }

        if (NullCheck.isNullOrEmpty(fromJson)) {
            return false;
        }

        if (NullCheck.isNullOrEmpty(lobj)) {
            return false;
        }

        // Shortcut: a map with fewer entries cannot hold every key of the pattern.
        if (lobj.size() < fromJson.size()) {
            return false;
        }

        for (Map.Entry<String, Object> e : fromJson.entrySet()) {
            Object object = lobj.get(e.getKey());
            if (object == null) {
                return false;
            } else {
                if (!object.equals(e.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns filter text into a ConditionExpression. More than one question mark, or text with no
     * known operator, gives a not-null test on the whole text. Text wrapped in braces gives a
     * MATCHMAP test against the parsed map. Otherwise the text is split at the first operator
     * found and parsed into left and right value expressions.
     */
    static ConditionExpression parseCondition(String text, int questionCount) {
        if (questionCount > 1) {
            return new ConditionExpression(Expression.parse(text, ExpressionType.VAL, true), Condition.NNULL, new Expression(null, ExpressionType.VAL));
        }

        if (text.charAt(0) == OPEN_CHAIN_BRKT && text.charAt(text.length() - 1) == CLOSE_CHAIN_BRKT) {
            Map<String, Object> fromJson = (Map<String, Object>) new Ason().fromJson(text);
            return new ConditionExpression(new Expression(fromJson, ExpressionType.VAL), Condition.MATCHMAP, new Expression(null, ExpressionType.PASS));
        }

        int idx = -1;
        Condition opr = null;
        // Operators are tried in the declaration order of Condition, and the first one found
        // anywhere in the text wins. That order, not the position in the text, decides which
        // operator is used when several occur.
        for (Condition co : Condition.values()) {
            if (co.inExp) {
                idx = text.indexOf(co.c);

                if (idx != -1) {
                    opr = co;
                    break;
                }
            }
        }

        if (idx == -1) {
            return new ConditionExpression(Expression.parse(text, ExpressionType.VAL, true), Condition.NNULL, new Expression(null, ExpressionType.VAL));
        }

        // An NNULL operator at the very start has no left side. The rest of the text becomes the
        // left operand, compared with EQ against a null value.
        if (idx == 0 && opr == Condition.NNULL) {
            return new ConditionExpression(Expression.parse(text.substring(opr.c.length(), text.length()), ExpressionType.VAL, true), Condition.EQ, new Expression(null, ExpressionType.VAL));
        }

        return new ConditionExpression(Expression.parse(text.substring(0, idx), ExpressionType.VAL, true), opr, Expression.parse(text.substring(idx + opr.c.length()), ExpressionType.VAL, true));
    }

    /**
     * Stores value at the node that path ends on, creating the missing intermediate maps and lists
     * when the path does not fully exist yet. When the node already resolved to something, it is
     * overwritten in its parent only if it is a plain token.
     */
    static void overwrite(JsonPath path, Object value) {
        if (path.ref == null) {
            // we may add an intermediate node within tree
            // as the value has to be applied to last node
            // to get that find the nearest node that has a value
            // most case it would be tail of head -1 : tail.prev.ref
            // traverse backwards to get it
            JsonPath c = path;
            // Walks back to the nearest node that resolved to an object. This needs some earlier
            // node, normally the root, to have a non-null ref.
            while (true) {
                if (c.ref != null) {
                    break;
                }
                c = c.prev;
            }

            // Walks forward from that node. A list operator ahead builds a list of empty maps; a
            // plain token ahead gets a new empty map stored under the current token. Each step
            // leaves the next node with a parent ref to write into.
            while (true) {
                c = c.next;
                if (!c.isTail() && c.next.isListOpr) {
                    c = overwriteIsListOpr(c.next);
                } else if (!c.isTail() && c.next.isPureToken()) {
                    overwriteNotnull(c.prev.ref, Utils.newMap(), c);
                    c = c.next;
                }

                // At the tail the value itself is stored in the parent's ref, and the walk ends.
                if (c.isTail()) {
                    overwriteNotnull(c.prev.ref, value, c);
                    break;
                }

                if (c.isPureToken()) {
                    if (c.next.isListOpr) {
                        c = overwriteIsListOpr(c);
                    }else if (c.next.isPureToken()) {
                        overwriteNotnull(c.prev.ref, Utils.newMap(), c);
                    }
                }
            }
        } else if (path.ref != null) {
            // A resolved plain token is replaced in its parent. A resolved list operator is left
            // unchanged.
            if (path.isPureToken()) {
                overwriteNotnull(path.prev.ref, value, path);
            }
        }
    }

    /**
     * Handles a run of consecutive list-operator nodes starting at c. Their indexes are collected,
     * and one list is built whose size is the largest index plus one, each slot holding a new
     * empty map. Example: "[0,2]" gives indexes 0 and 2 and a list of three maps. The list becomes
     * the previous node's ref, and every node in the run refers to it. Returns the first plain
     * token after the run.
     */
    static JsonPath overwriteIsListOpr(JsonPath c) {
        JsonPath c1 = c;
        List<Integer> idxs = Utils.newLinkedList();
        List<JsonPath> paths = Utils.newLinkedList();

        while (true) {
            paths.add(c);
            getIdxs(c, idxs);
            c = c.next;
            if (c.isPureToken()) {
                break;
            }
        }

        Collections.sort(idxs);
        int size = idxs.get(idxs.size() - 1) + 1;
        List<Object> list = Utils.newArrList(size);
        for (int i = 0; i < size; i++) {
            list.add(Utils.newMap());
        }

        // The list replaces the previous node's value. If that node is a plain token, the list is
        // also stored under its key in the grandparent, so the tree itself holds it.
        c1.prev.ref = list;
        if (c1.prev.isPureToken()) {
            overwriteNotnull(c1.prev.prev.ref, list, c1.prev);
        }

        for (JsonPath p : paths) {
            p.ref = list;
        }

        return c;
    }

    /**
     * Strips the first and last characters of the trimmed token, meaning the brackets, and adds
     * the indexes it names. A comma range adds each number. A colon form adds its three numbers
     * only when it has exactly three parts. Patterns, conditions and "*" add nothing. Anything
     * else must be one integer. Example: "[3]" adds 3.
     */
    static void getIdxs(JsonPath c, List<Integer> idxs) {
        String trim = c.token.trim();
        String substring = trim.substring(1, trim.length() - 1);
        if (c.intr == JPathInterpreter.COMMARANGE) {
            String[] split = substring.split(",");
            for (String s : split) {
                idxs.add(Integer.parseInt(s));
            }
        } else if (trim.indexOf(":") != -1) {
            String[] split = substring.split(":");
            if (split.length == 3) {
                idxs.add(Integer.parseInt(split[0]));
                idxs.add(Integer.parseInt(split[1]));
                idxs.add(Integer.parseInt(split[2]));
            }
        } else if ((substring.charAt(0) == OPEN_CHAIN_BRKT && substring.charAt(substring.length() - 1) == CLOSE_CHAIN_BRKT) || c.intr == JPathInterpreter.CONDITION || "*".equals(substring)) {
            // [{} ], [conditions] [*]
        } else {
            idxs.add(Integer.parseInt(substring));
        }
    }

    /**
     * Stores value under path.token in the parent. For a collection or array parent, the value is
     * put into every map element, and other elements are skipped. For a map parent, path.ref is
     * also updated to the new value, so later steps can descend into it.
     */
    static void overwriteNotnull(Object refObj, Object value, JsonPath path) {
        if (Collection.class.isAssignableFrom(refObj.getClass())) {
            Object[] arr = ((Collection<Object>) refObj).toArray();
            overwrite(value, arr, path);
        } else if (refObj.getClass().isArray()) {
            Object[] arr = (Object[]) refObj;
            overwrite(value, arr, path);
        } else if (Map.class.isAssignableFrom(refObj.getClass())) {
            ((Map<String, Object>) refObj).put(path.token, value);
            path.ref = value;
        }
    }

    static void overwrite(Object value, Object[] arr, JsonPath path) {
        for (Object obj : arr) {
            if (Map.class.isAssignableFrom(obj.getClass())) {
                ((Map<String, Object>) obj).put(path.token, value);
            }
        }
    }

    /**
     * Shapes a result according to the Ason flags. Collections and arrays go through their own
     * overloads. A map is wrapped unmodifiable when JSON_UNMOD is set. Any other value is returned
     * unchanged, and null stays null.
     */
    static Object convert(Object obj) {
        if (obj == null) {
            return null;
        }

        if (Collection.class.isAssignableFrom(obj.getClass())) {
            return convert((Collection<Object>) obj);
        }

        if (Map.class.isAssignableFrom(obj.getClass())) {
            if(Ason.JSON_UNMOD) {
                return Utils.unmodifiableMap((Map<String, Object>) obj);
            } else {
                return  obj;
            }
        }

        if (obj.getClass().isArray()) {
            return convert((Object[]) obj);
        }

        return obj;
    }

    /**
     * With JSON_RETSINGLE, a collection of exactly one element is replaced by that element,
     * converted again. Example: [x] becomes convert(x). Otherwise the collection is returned,
     * wrapped unmodifiable when JSON_UNMOD is set.
     */
    static Object convert(Collection<Object> arr) {
        if (arr == null) {
            return null;
        }

        if (Ason.JSON_RETSINGLE) {
            if (arr.size() == 1) {
                return convert(arr.toArray()[0]);
            } else {
                if(Ason.JSON_UNMOD) {
                    return Utils.unmodifiableCollection(arr);
                } else {
                    return  arr;
                }
            }
        } else {
            if(Ason.JSON_UNMOD) {
                return Utils.unmodifiableCollection(arr);
            } else {
                return  arr;
            }
        }
    }

    /**
     * Same rules as the collection overload. The unmodifiable form copies the array into a linked
     * list first, so callers then get a List and not an array.
     */
    static Object convert(Object[] arr) {
        if (arr == null) {
            return null;
        }

        if (Ason.JSON_RETSINGLE) {
            if (arr.length == 1) {
                return convert(arr[0]);
            } else {
                if(Ason.JSON_UNMOD) {
                    return Utils.unmodifiableList(Utils.newLinkedList(arr));
                } else {
                    return arr;
                }
            }
        } else {
            if(Ason.JSON_UNMOD) {
                return Utils.unmodifiableList(Utils.newLinkedList(arr));
            } else {
                return arr;
            }
        }
    }

    /**
     * Returns the first registered function that accepts the path, or null when none does.
     */
    static JsonArrayFunctions getFunction(JsonPath path) {
        for (JsonArrayFunctions c : FUNCTION_LIST) {
            if (c.contains(path)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Keeps the map elements of arr that contain every key and value of the JSON pattern in
     * substring. The result goes through convert, so with JSON_RETSINGLE a single match comes back
     * unwrapped.
     */
    static Object mapMatchCondition(String substring, Object[] arr) {
        Map<String, Object> fromJson = (Map<String, Object>) new Ason().fromJson(substring);
        Collection<Object> list = Utils.newLinkedList();
        for (Object o : arr) {
            if (Map.class.isAssignableFrom(o.getClass())) {
                if (match(fromJson, (Map<String, Object>) o)) {
                    list.add(o);
                }
            }
        }

        return convert(list);
    }

    /**
     * Evaluates an index expression as a sum of signed integers. "@.length" becomes arr.length,
     * and "last()" becomes arr.length - 1. Every operator character closes the current term and
     * starts a new one that carries the operator, and each finished term is parsed and added.
     * Example with five elements: "@.length-1" becomes "5-1", then 5 + (-1) = 4.
     */
    static int parseExp(String substring, Object[] arr) {
        String replaceAll = Utils.replaceAll(substring, JSON_LENGTH, String.valueOf(arr.length));
        replaceAll = Utils.replaceAll(replaceAll, LAST_JSON_FN, String.valueOf(arr.length - 1));
        char[] exprChars = replaceAll.toCharArray();
        char   ch;
        int id = 0;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < exprChars.length; i++) {
            ch = exprChars[i];
            if (ARITHMETIC_OPS.indexOf(ch) != -1) {
                if (b.length() != 0) {
                    // A leading '+' is dropped before parsing, while a leading '-' stays as the
                    // sign of the term.
                    if (b.charAt(0) == ArithmeticOperators.ADD.opr) {
                        id += Integer.parseInt(b.substring(1));
                    } else {
                        id += Integer.parseInt(b.toString());
                    }

                    b = new StringBuilder();
                }

                b.append(ch);
            } else {
                b.append(ch);
            }
        }

        // The last term has no operator after it to flush it, so it is added here.
        id += Integer.parseInt(b.toString());
        return id;
    }

    /**
     * Parses as a TKN expression. Each call uses a new ExpressionParser.
     */
    static Expression parseExp(String strExp) {
        return parseExp(strExp, ExpressionType.TKN);
    }

    static Expression parseExp(String strExp, ExpressionType eType) {
        ExpressionParser parser = new ExpressionParser();
        return parser.parseStr(strExp, eType);
    }

    /**
     * Default precisions for number parsing, named by the environment keys "ason.num" (default
     * "short") and "ason.decimal" (default "float"). They are also used for based literals and
     * getNumber.
     */
    static final Numeric START_NUMERIC = Numeric.get(Env.getEnv("ason.num", "short"));
    static final Fraction START_FRACTION = Fraction.get(Env.getEnv("ason.decimal", "float"));
    /**
     * Turns unquoted token text into a value. Quoted text is returned as it is, and empty text
     * becomes the empty string. "null", "true" and "false" are matched ignoring case. Anything
     * else is parsed as a number. JSON_ASON_CONS decides whether the AsonConstant wrapper or its
     * plain value is returned.
     */
    static Object getObjValue(String value, boolean withQuote, boolean dot, Numeric nprecision, Fraction fprecision) {
        if(withQuote) {
            return value;
        }

        if(value.length() == 0) {
            return VOID_STR;
        }

        if (NULL_CONSTANT_VALUE.equalsIgnoreCase(value)) {
            return null;
        }

        if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }

        if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }

        if (Ason.JSON_ASON_CONS) {
            return getValue(value, dot, nprecision, fprecision);
        } else {
            return getValue(value, dot, nprecision, fprecision).value();
        }
    }

    /**
     * Null text gives a constant holding 0 when JSON_NULLASZERO is set, and null otherwise. Text
     * that Utils.getNum rejects with NumberFormatException goes on to the special and prefixed
     * forms.
     */
    static AsonConstant getValue(String value, boolean dot, Numeric nprecision, Fraction fprecision) {
        if (value == null) {
            if (Ason.JSON_NULLASZERO) {
                return AsonConstant.constant(value, Integer.valueOf(0));
            } else {
                return null;
            }
        }

        try {
            return AsonConstant.constant(value, Utils.getNum(value, dot, nprecision, fprecision));
        } catch (NumberFormatException e) {
            return handleSpecialValues(value);
        }
    }

    /**
     * Recognises NaN and infinities, ignoring case and surrounding spaces; both "NaN" and "-NaN"
     * give Double.NaN. It also recognises prefixed literals: 0x hexadecimal with an optional sign,
     * 0b binary, 0o octal and 0q base 4. Text matching none of these becomes a plain text
     * constant.
     */
    static AsonConstant handleSpecialValues(String value) {
        String trim = value.trim();
        if ("Nan".equalsIgnoreCase(trim)) {
            return AsonConstant.constant(value, Double.NaN);
        }

        if ("-Nan".equalsIgnoreCase(trim)) {
            return AsonConstant.constant(value, Double.NaN);
        }

        if ("Infinity".equalsIgnoreCase(trim)) {
            return AsonConstant.constant(value, Double.POSITIVE_INFINITY);
        }

        if ("-Infinity".equalsIgnoreCase(trim)) {
            return AsonConstant.constant(value, Double.NEGATIVE_INFINITY);
        }

        // substring drops the two-character prefix of the unsigned forms; the hex branch parses
        // the whole value, sign included. Example: "0b101" gives BigInteger 5, passed to
        // START_NUMERIC. A '.' in the digits sends them to stringToBigDecimal and START_FRACTION
        // instead.
        if (value.length() > 2) {
            String substring = value.substring(2);
            if (value.startsWith("0x")
                    || value.startsWith("+0x")
                    || value.startsWith("-0x")
                    || value.startsWith("0X")
                    || value.startsWith("+0X")
                    || value.startsWith("-0X")) {
                // A hex value with a 'p' exponent comes back as a BigDecimal and takes the
                // fraction precision. Without one it is a BigInteger and takes the integer
                // precision.
                Number hexToBigDecimal = hexToBigDecimal(value);
                if (BigDecimal.class.isAssignableFrom(hexToBigDecimal.getClass())) {
                    return AsonConstant.constant(value, START_FRACTION.value((BigDecimal) hexToBigDecimal));
                } else {
                    return AsonConstant.constant(value, START_NUMERIC.value((BigInteger) hexToBigDecimal));
                }
            } else if (value.startsWith("0b") || value.startsWith("0B")) {
                if (substring.indexOf('.') != -1) {
                    return AsonConstant.constant(value, START_FRACTION.value(stringToBigDecimal(substring, 2)));
                } else {
                    return AsonConstant.constant(value, START_NUMERIC.value(new BigInteger(substring, 2)));
                }
            } else if (value.startsWith("0o") || value.startsWith("0O")) {
                if (substring.indexOf('.') != -1) {
                    return AsonConstant.constant(value, START_FRACTION.value(stringToBigDecimal(substring, 8)));
                } else {
                    return AsonConstant.constant(value, START_NUMERIC.value(new BigInteger(substring, 8)));
                }
            } else if (value.startsWith("0q") || value.startsWith("0Q")) {
                if (substring.indexOf('.') != -1) {
                    return AsonConstant.constant(value, START_FRACTION.value(stringToBigDecimal(substring, 4)));
                } else {
                    return AsonConstant.constant(value, START_NUMERIC.value(new BigInteger(substring, 4)));
                }
            } else {
                return AsonConstant.constant(value);
            }
        } else {
            return AsonConstant.constant(value);
        }
    }

    /**
     * Converts a fractional number written in the given base (for example 101.1 in base 2)
     * to a BigDecimal: all digits read as one integer, divided by base^(number of fraction digits).
     */
    static BigDecimal stringToBigDecimal(String s, int base) {
        // Worked example "101.1" in base 2: the digits "1011" give 11, the divisor "10" gives 2,
        // and the result is 5.5. The division runs in double, so precision is limited to that of a
        // double.
        String withoutPeriod = s.replace(".", "");
        double value = new BigInteger(withoutPeriod, base).doubleValue();

        // replaceAll takes a regular expression, where "." matches any character. Each fraction
        // digit therefore becomes '0', giving "1" followed by one zero per fraction digit, which
        // is base^digits.
        String binaryDivisor = "1" + s.split("\\.")[1].replaceAll(".", "0");
        double divisor = new BigInteger(binaryDivisor, base).doubleValue();

        double val = (value / divisor);
        return new BigDecimal(String.valueOf(val));
    }

    /**
     * Parses a signed 0x literal. Without a 'p' or 'P' exponent it returns a BigInteger of the hex
     * digits, negated for '-'. With one, it returns the exact BigDecimal value of the hex floating
     * point constant. Text without the 0x prefix after the sign is rejected.
     */
    static Number hexToBigDecimal(final String hex) {
        String str = hex;
        BigDecimal sign = null;
        if (str.startsWith("-")) {
            str = str.substring(1);
            sign = MINUS_ONE;
        } else if (str.startsWith("+")) {
            str = str.substring(1);
        }

        if (!(str.startsWith("0x") || str.startsWith("0X"))) {
            throw new JsonParseException("not a hexadecimal floating point constant");
        }

        str = str.substring(2);
        int p = str.indexOf("p");
        if (p < 0) {
            p = str.indexOf("P");
        }

        if (p < 0) {
            if (sign == null) {
                return new BigInteger(str, 16);
            } else {
                return new BigInteger(str, 16).multiply(new BigInteger("-1"));
            }
        }

        String mantissa = str.substring(0, p);
        String exponent = str.substring(p + 1);

        int hexadecimalPoint = mantissa.indexOf(".");
        int hexadecimalPlaces = 0;
        if (hexadecimalPoint >= 0) {
            hexadecimalPlaces = mantissa.length() - 1 - hexadecimalPoint;
            mantissa = mantissa.substring(0, hexadecimalPoint)
                    + mantissa.substring(hexadecimalPoint + 1);
        }

        // The written exponent must lie within plus or minus MAX_HEX_EXPONENT, which is 1023 -
        // (-1022) = 2045.
        int writtenExponent = Integer.valueOf(exponent);
        if (writtenExponent > MAX_HEX_EXPONENT || writtenExponent < -MAX_HEX_EXPONENT) {
            throw new JsonParseException("hexadecimal floating point exponent out of range");
        }

        int binaryExponent = writtenExponent - hexadecimalPlaces * 4;
        boolean positive = true;
        if (binaryExponent < 0) {
            positive = false;
            binaryExponent = -binaryExponent;
        }

        // Example "0x1.8p1": the mantissa digits "18" give 24, and the exponent is 1 - 4 = -3, so
        // the result is 24 / 8 = 3. Dividing by a power of two always terminates in decimal, so
        // the exact divide cannot fail.
        BigDecimal base = new BigDecimal(new BigInteger(mantissa, 16));
        BigDecimal factor = new BigDecimal(TWO.pow(binaryExponent));

        BigDecimal value = positive ? base.multiply(factor) : base.divide(factor);

        if (sign != null) {
            value = value.multiply(sign);
        }

        return value;
    }

    /**
     * Base of the power-of-two factor applied to the mantissa.
     */
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final int MAX_HEX_EXPONENT = Double.MAX_EXPONENT - Double.MIN_EXPONENT;
    /**
     * Multiplier applied to the result when the literal starts with '-'.
     */
    private static final BigDecimal MINUS_ONE = new BigDecimal(-1);

    /**
     * Returns Numbers unchanged. Null gives 0 under JSON_NULLASZERO and null otherwise. Any other
     * object is parsed from its text, with the fraction path chosen when the text contains a '.'.
     */
    static Number getNumber(Object obj) {
        if (obj == null) {
            if (Ason.JSON_NULLASZERO) {
                return 0;
            } else {
                return null;
            }
        }
        if (Number.class.isAssignableFrom(obj.getClass())) {
            return (Number) obj;
        } else {
            String string = obj.toString();
            return Utils.getNum(string, (string.indexOf(".") != -1), START_NUMERIC, START_FRACTION);
        }
    }

    /**
     * Values already of the target type are returned as they are. Strings and other values are
     * converted from their text. Both calls pass a non-collection argument, so the single-value
     * convertTo overload handles them.
     */
    static <T> T convertToPrimitiveType(Class<T> type, Object fromJsonNative) {
        if(fromJsonNative.getClass() == String.class) {
            return (T) convertTo(type, fromJsonNative);
        } else {
            if(type.isAssignableFrom(fromJsonNative.getClass())) {
                return (T)fromJsonNative;
            } else {
                return (T) convertTo(type, fromJsonNative.toString());
            }
        }
    }

    /**
     * Selects the element converter by exact array class. Any other type, including other array
     * classes, gives null.
     */
    static Object convertTo(Class<?> type, Collection<?> fromJsonNative) {
        if (boolean[].class == type) {
            return convertTobolArr(fromJsonNative);
        } else if (Boolean[].class == type) {
            return convertToBolArr(fromJsonNative);
        } else if (char[].class == type) {
            return convertTocharArr(fromJsonNative);
        } else if (Character[].class == type) {
            return convertToCharArr(fromJsonNative);
        } else if (byte[].class == type) {
            return convertTobyteArr(fromJsonNative);
        } else if (Byte[].class == type) {
            return convertToByteArr(fromJsonNative);
        } else if (short[].class == type) {
            return convertToshortArr(fromJsonNative);
        } else if (Short[].class == type) {
            return convertToShortArr(fromJsonNative);
        } else if (int[].class == type) {
            return convertTointArr(fromJsonNative);
        } else if (Integer[].class == type) {
            return convertToIntArr(fromJsonNative);
        } else if (long[].class == type) {
            return convertTolongArr(fromJsonNative);
        } else if (Long[].class == type) {
            return convertToLongArr(fromJsonNative);
        } else if (float[].class == type) {
            return convertTofltArr(fromJsonNative);
        } else if (Float[].class == type) {
            return convertToFltArr(fromJsonNative);
        } else if (double[].class == type) {
            return convertTodblArr(fromJsonNative);
        } else if (Double[].class == type) {
            return convertToDblArr(fromJsonNative);
        } else if (BigInteger[].class == type) {
            return convertToBiArr(fromJsonNative);
        } else if (BigDecimal[].class == type) {
            return convertToBdArr(fromJsonNative);
        } else if (String[].class == type) {
            return convertToStrArr(fromJsonNative);
        } else {
            return null;
        }
    }

    /**
     * Every converter below sizes the array to the collection and fills it in iteration order. A
     * null element leaves its slot at the default, null for boxed arrays and zero, false or '\0'
     * for primitive ones, but still advances the index so positions stay aligned. This one stores
     * the text of each element.
     */
    static Object convertToStrArr(Collection<?> fromJsonNative) {
        String[] array = new String[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (String.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (String) o;
                } else {
                    array[i++] = o.toString();
                }
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Non-BigDecimal elements are parsed from their text, so bad text throws
     * NumberFormatException.
     */
    static Object convertToBdArr(Collection<?> fromJsonNative) {
        BigDecimal[] array = new BigDecimal[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (BigDecimal.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (BigDecimal) o;
                } else {
                    array[i++] = new BigDecimal(o.toString());
                }
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Non-BigInteger elements are parsed from their text, so fractional text such as "1.5" throws
     * NumberFormatException.
     */
    static Object convertToBiArr(Collection<?> fromJsonNative) {
        BigInteger[] array = new BigInteger[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (BigInteger.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (BigInteger) o;
                } else {
                    array[i++] = new BigInteger(o.toString());
                }

            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Other elements must be Numbers and are widened or narrowed through doubleValue; any other
     * element type throws ClassCastException.
     */
    static Object convertToDblArr(Collection<?> fromJsonNative) {
        Double[] array = new Double[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (Double.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (Double) o;
                } else {
                    array[i++] = ((Number) o).doubleValue();
                }
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Every non-null element must be a Number.
     */
    static Object convertTodblArr(Collection<?> fromJsonNative) {
        double[] array = new double[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                array[i++] = ((Number) o).doubleValue();
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Other Numbers are converted with floatValue, which can lose precision for large or very
     * exact values.
     */
    static Object convertToFltArr(Collection<?> fromJsonNative) {
        Float[] array = new Float[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (Float.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (Float) o;
                } else {
                    array[i++] = ((Number) o).floatValue();
                }
            } else {
                i++;
            }
        }
        return array;
    }

    static Object convertTofltArr(Collection<?> fromJsonNative) {
        float[] array = new float[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                array[i++] = ((Number) o).floatValue();
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Other Numbers are converted with longValue, which drops any fraction: 2.9 becomes 2.
     */
    static Object convertToLongArr(Collection<?> fromJsonNative) {
        Long[] array = new Long[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (Long.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (Long) o;
                } else {
                    array[i++] = ((Number) o).longValue();
                }
            } else {
                i++;
            }
        }
        return array;
    }

    static Object convertTolongArr(Collection<?> fromJsonNative) {
        long[] array = new long[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                array[i++] = ((Number) o).longValue();
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Other Numbers are converted with intValue, which drops any fraction and keeps only the low
     * 32 bits of larger integers.
     */
    static Object convertToIntArr(Collection<?> fromJsonNative) {
        Integer[] array = new Integer[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (Integer.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (Integer) o;
                } else {
                    array[i++] = ((Number) o).intValue();
                }
            } else {
                i++;
            }
        }
        return array;
    }

    static Object convertTointArr(Collection<?> fromJsonNative) {
        int[] array = new int[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                array[i++] = ((Number) o).intValue();
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Other Numbers are converted with shortValue, which keeps only the low 16 bits: 70000 becomes
     * 4464.
     */
    static Object convertToShortArr(Collection<?> fromJsonNative) {
        Short[] array = new Short[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (Short.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (Short) o;
                } else {
                    array[i++] = ((Number) o).shortValue();
                }
            } else {
                i++;
            }
        }
        return array;
    }

    static Object convertToshortArr(Collection<?> fromJsonNative) {
        short[] array = new short[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                array[i++] = ((Number) o).shortValue();
            } else {
                i++;
            }
        }
        return array;
    }

    /**
     * Other Numbers are converted with byteValue, which keeps only the low 8 bits: 300 becomes 44.
     */
    static Object convertToByteArr(Collection<?> fromJsonNative) {
        Byte[] array = new Byte[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (Byte.class.isAssignableFrom(o.getClass())) {
                    array[i++] = (Byte) o;
                } else {
                    array[i++] = ((Number) o).byteValue();
                }
            } else {
                i++;
            }
        }
        return array;

    }

    static Object convertTobyteArr(Collection<?> fromJsonNative) {
        byte[] array = new byte[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                array[i++] = ((Number) o).byteValue();
            } else {
                i++;
            }
        }

        return array;
    }

    /**
     * Takes the first character of each element's text; an element whose text is empty leaves its
     * slot null.
     */
    static Object convertToCharArr(Collection<?> fromJsonNative) {
        Character[] array = new Character[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                String s = o.toString();
                if (!NullCheck.isNullOrEmpty(s)) {
                    array[i] = (s.charAt(0));
                }
                i++;
            } else {
                i++;
            }
        }

        return array;
    }

    /**
     * Takes the first character of each element's text; an element whose text is empty leaves
     * '\0'.
     */
    static Object convertTocharArr(Collection<?> fromJsonNative) {
        char[] array = new char[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                String s = o.toString();
                if (!NullCheck.isNullOrEmpty(s)) {
                    array[i] = (s.charAt(0));
                }
                i++;
            } else {
                i++;
            }
        }

        return array;
    }

    /**
     * Boolean elements are kept. Other elements are parsed from text, and any text other than
     * "true" (ignoring case) gives false.
     */
    static Object convertToBolArr(Collection<?> fromJsonNative) {
        Boolean[] array = new Boolean[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (o.getClass() == boolean.class
                        || o.getClass() == Boolean.class) {
                    array[i++] = ((Boolean) o);
                } else {
                    array[i++] = Boolean.parseBoolean(o.toString());
                }
            } else {
                i++;
            }
        }

        return array;
    }

    static Object convertTobolArr(Collection<?> fromJsonNative) {
        boolean[] array = new boolean[fromJsonNative.size()];
        int i = 0;
        for (Object o : fromJsonNative) {
            if (o != null) {
                if (o.getClass() == boolean.class
                        || o.getClass() == Boolean.class) {
                    array[i++] = ((Boolean) o);
                } else {
                    array[i++] = Boolean.parseBoolean(o.toString());
                }
            } else {
                i++;
            }
        }

        return array;
    }

    /**
     * Converts one value by exact target class. Primitive targets parse the text directly, while
     * boxed targets return the value when it already has that type. char targets take the first
     * character of the text. CharSequence targets go through parseCharSeq, enums match by
     * toString, and dates go through Utils.DATE_PARSER. Any other type returns s unchanged.
     */
    static Object convertTo(Class<?> type, Object s) {
        if (Number.class == type) {
            return START_NUMERIC.valueObj(s);
        } else if (boolean.class == type) {
            return Boolean.parseBoolean(s.toString());
        } else if (Boolean.class == type) {
            return parseBol(s);
        } else if (char.class == type) {
            return s.toString().charAt(0);
        } else if (Character.class == type) {
            return s.toString().charAt(0);
        } else if (byte.class == type) {
            return Byte.parseByte(s.toString());
        } else if (Byte.class == type) {
            return parseByte(s);
        } else if (short.class == type) {
            return Short.parseShort(s.toString());
        } else if (Short.class == type) {
            return parseShort(s);
        } else if (int.class == type) {
            return Integer.parseInt(s.toString());
        } else if (Integer.class == type) {
            return parseInt(s);
        } else if (long.class == type) {
            return Long.parseLong(s.toString());
        } else if (Long.class == type) {
            return parseLong(s);
        } else if (float.class == type) {
            return Float.parseFloat(s.toString());
        } else if (Float.class == type) {
            return parseFlt(s);
        } else if (double.class == type) {
            return Double.parseDouble(s.toString());
        } else if (Double.class == type) {
            return parseDbl(s);
        } else if (CharSequence.class.isAssignableFrom(type)) {
            return parseCharSeq(s);
        } else if (BigDecimal.class == type) {
            return parseBd(s);
        } else if (BigInteger.class == type) {
            return parseBi(s);
        } else if (Enum.class.isAssignableFrom(type)) {
            return parseEnum(type, s);
        } else if (Date.class.isAssignableFrom(type)) {
            return Utils.DATE_PARSER.parse(s);
        }

        return s;
    }

    /**
     * Text equal to "null", ignoring case, becomes null. Other char sequences are kept, and any
     * other value becomes its text.
     */
    static Object parseCharSeq(Object s) {
        if(NULL_CONSTANT_VALUE.equalsIgnoreCase(s.toString())) {
            return null;
        }

        if(CharSequence.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return s.toString();
        }
    }

    /**
     * Matches against each constant's toString, not its name. With no match the text itself is
     * returned, so callers can receive a String instead of an enum constant.
     */
    static Object parseEnum(Class<?> type, Object s) {
        Object[] enumConstants = type.getEnumConstants();
        String str = s.toString();
        for (Object o : enumConstants) {
            if (o.toString().equals(str)) {
                return o;
            }
        }

        return str;
    }

    static Object parseBi(Object s) {
        if (BigInteger.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return new BigInteger(s.toString());
        }
    }

    static Object parseBd(Object s) {
        if (BigDecimal.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return new BigDecimal(s.toString());
        }
    }

    static Object parseDbl(Object s) throws NumberFormatException {
        if (Double.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return Double.parseDouble(s.toString());
        }
    }

    static Object parseFlt(Object s) throws NumberFormatException {
        if (Float.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return Float.parseFloat(s.toString());
        }
    }

    static Object parseLong(Object s) throws NumberFormatException {
        if (Long.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return Long.parseLong(s.toString());
        }
    }

    static Object parseInt(Object s) throws NumberFormatException {
        if (Integer.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return Integer.parseInt(s.toString());
        }
    }

    static Object parseShort(Object s) throws NumberFormatException {
        if (Short.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return Short.parseShort(s.toString());
        }
    }

    static Object parseByte(Object s) throws NumberFormatException {
        if (Byte.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return Byte.parseByte(s.toString());
        }
    }

    static Object parseBol(Object s) {
        if (Boolean.class.isAssignableFrom(s.getClass())) {
            return s;
        } else {
            return Boolean.parseBoolean(s.toString());
        }
    }

    /**
     * Splits on the literal text k, not a regular expression, and keeps empty pieces, trailing
     * ones included. Example with ".": "a..b" gives ["a", "", "b"] and "a." gives ["a", ""]. Null
     * or empty txt gives null.
     */
    static String[] split(String txt, String k) {
        if(NullCheck.isNullOrEmpty(txt)) {
            return null;
        }

        int         index   = txt.indexOf(k);
        Collection<String> arr     = Utils.newLinkedList();
        while (index >= 0) {
            arr.add(txt.substring(0, index));
            txt = txt.substring(index + k.length(), txt.length());
            index = txt.indexOf(k);
        }

        arr.add(txt);
        String[] retArr = new String[arr.size()];
        int      i      = 0;

        for (String s : arr)
            retArr[i++] = s;

        return retArr;
    }

    /**
     * Suffix of the cache key in internalJsonNative, so lenient and strict parses of the same text
     * are cached separately.
     */
    static String getDisc(boolean lenient) {
        if(lenient) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Digits plus '.', '+' and '-'; exponent letters such as 'e' are not included.
     */
    static boolean isNumChar(char ch) {
        return ch == '0'
                || ch == '1'
                || ch == '2'
                || ch == '3'
                || ch == '4'
                || ch == '5'
                || ch == '6'
                || ch == '7'
                || ch == '8'
                || ch == '9'
                || ch == '.'
                || ch == '+'
                || ch == '-';
    }

    /**
     * A padding of -1 means compact output with no prefix. With no current prefix, a newline is
     * added when padding is positive, then one PADDING unit per level: level 2 with the default
     * gives "\n\t\t". Otherwise one more unit is appended to the current prefix.
     */
    static String getPadding(int padding, String paddingCurr) {
        if (padding == -1) {
            return VOID_STR;
        }

        if (NullCheck.isNullOrEmpty(paddingCurr)) {
            StringBuilder sb = new StringBuilder();
            if (padding > 0) {
                sb.append(EOL_CHT);
            }

            for (int i = 0; i < padding; i++) {
                sb.append(PADDING);
            }

            return sb.toString();
        } else {
            return (paddingCurr + PADDING);
        }
    }

    static char getQuote(boolean useDoubleQuote) {
        if(useDoubleQuote) {
            return DOUBLE_QUOTE;
        } else {
            return SINGLE_QUOTE;
        }
    }

    /**
     * Tokenizes json and takes the parsed root object. With JSON_CACHE set, the root is cached
     * under the text plus the leniency suffix. The root is then recorded in the tokenizer's
     * rootRef, creating it when absent.
     */
    static Object internalJsonNative(CharSequence json, char jsonQuote, boolean lenient, Numeric nprecision, Fraction fprecision) {
        JsonTokenizer tokenizer = tokenize(json, jsonQuote, lenient, nprecision, fprecision);
        if (tokenizer == null) {
            return null;
        }

        Object object = tokenizer.get();

        if (Ason.JSON_CACHE) {
            if (json != null) {
                Ason.cacheJsonMap.put(json.toString() + getDisc(lenient), object);
            }
        }

        if (tokenizer.rootRef == null) {
            tokenizer.rootRef = new JsonRef(object);
        } else {
            tokenizer.rootRef.root = object;
        }

        return object;
    }

    /**
     * Writes obj at one nesting level. Null is written at once as "null", with the prefix only at
     * top level. Scalars are written at once, while maps, collections, arrays and POJOs push
     * runner tasks onto exeStack for the caller to drain. Main objects are on the this-stack only
     * for the duration of this call.
     */
    static void toJson(final Object obj, final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote, int padding, final boolean innerObj, final Deque<JsonConverterRunner> exeStack, String paddingCurr, boolean isMainObj, boolean pretty) throws IOException {
        char        quote = getQuote(useDoubleQuote);

        paddingCurr = getPadding(padding, paddingCurr);

        if (obj == null) {
            if (innerObj) {
                buf.append(NULL_CONSTANT_VALUE);
            } else {
                buf.append(paddingCurr).append(NULL_CONSTANT_VALUE);
            }
        } else {
            int paddingPlusOne;
            String paddingCurrPlusOne;

            try (PushWrap w = pushWrap(obj, isMainObj)) {
                paddingPlusOne = padding + 1;
                paddingCurrPlusOne = getPadding(paddingPlusOne, paddingCurr);

                // In compact mode children stay compact and share the empty prefix. Without this,
                // the child would get padding 0 and a non-empty prefix.
                if (padding == -1) {
                    paddingPlusOne = -1;
                    paddingCurrPlusOne = paddingCurr;
                }

                // Collections are written through toArray, so their output order is their
                // iteration order.
                if (Collection.class.isAssignableFrom(obj.getClass())) {
                    toJsonArray(((Collection<?>)obj).toArray(), buf, dateFormat, useDoubleQuote, innerObj, exeStack, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj, pretty);
                } else if (Map.class.isAssignableFrom(obj.getClass())) {
                    toJsonMap((Map<?,?>)obj, buf, dateFormat, useDoubleQuote, padding, innerObj, exeStack, quote, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj, pretty);
                } else if (obj.getClass().isArray()) {
                    toJsonArray(obj, buf, dateFormat, useDoubleQuote, innerObj, exeStack, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj, pretty);
                } else {
                    toJsonPrimitive(obj, buf, dateFormat, useDoubleQuote, innerObj, exeStack, quote, padding, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj, pretty);
                }
            }
        }
    }

    /**
     * Numbers, Booleans and AsonConstants are written bare. Enums, char sequences and characters
     * are written between quotes, and dates through dateFormat. Everything else is written as a
     * POJO, from its reflected values.
     */
    static void toJsonPrimitive(final Object obj, final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack, char quote, int padding, String paddingCurr, int paddingPlusOne, String paddingCurrPlusOne, boolean isMainObj, boolean pretty) throws IOException {
        if (Number.class.isAssignableFrom(obj.getClass())
                || Boolean.class.isAssignableFrom(obj.getClass())
                || AsonConstant.class.isAssignableFrom(obj.getClass())) {
            toJsonConstant(obj, buf, innerObj, paddingCurrPlusOne);
        } else if (Enum.class.isAssignableFrom(obj.getClass())) {
            toJsonText(obj, buf, innerObj, quote, paddingCurrPlusOne);
        } else if (CharSequence.class.isAssignableFrom(obj.getClass())
                || Character.class.isAssignableFrom(obj.getClass())) {
            toJsonText(obj, buf, innerObj, quote, paddingCurrPlusOne);
        } else if (Date.class.isAssignableFrom(obj.getClass())) {
            toJsonDate((Date) obj, buf, dateFormat, innerObj, quote, paddingCurrPlusOne);
        } else {
            toJsonPojo(obj, buf, dateFormat, useDoubleQuote, innerObj, exeStack, quote, padding, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj, pretty);
        }
    }

    /**
     * Defers the whole array to a single task. When that task runs, it pushes the end bracket
     * first, then the items from last to first, then the start bracket, so pops yield them in
     * order. Example for [a, b]: the pushes are end, b, comma, a, start, and the pops write
     * "[a,b]".
     */
    static void toJsonArray(final Object obj, final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack, final String paddingCurr, final int paddingPlusOne, final String paddingCurrPlusOne, boolean isMainObj, boolean pretty) {
        //enumerate sub nodes
        final int len = Array.getLength(obj);
        exeStack.push(new JsonConverterRunner() {
            @Override
            public void run() {
                toJsonEndObj(buf, exeStack, paddingCurr, paddingPlusOne, CLOSE_BLOCK_BRKT, innerObj, pretty);

                for (int i = len - 1; i >= 0; i--) {
                    toJsonArrayItem(buf, dateFormat, useDoubleQuote, innerObj, exeStack, paddingCurr, paddingCurrPlusOne, paddingPlusOne, (i != len - 1), Array.get(obj, i), isMainObj, pretty);
                }

                toJsonStartObj(buf, innerObj, exeStack, paddingCurr, OPEN_BLOCK_BRKT);
            }
        });
    }

    /**
     * The comma is pushed before the item, so it pops after it. As toJsonArray passes no comma for
     * the last index, every item except the last is followed by a comma.
     */
    static void toJsonArrayItem(final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack, final String paddingCurr, final String paddingCurrPlusOne, final int paddingPlusOne, boolean withComma, final Object o, boolean isMainObj, boolean pretty) {
        toJsonComma(buf, exeStack, withComma);

        exeStack.push(new JsonConverterRunner() {
            @Override
            public void run() throws IOException {
                // The task writes the child prefix itself, so the child is written as inner and
                // adds no prefix of its own.
                buf.append(paddingCurrPlusOne);
                toJson(o, buf, dateFormat, useDoubleQuote, paddingPlusOne, true, exeStack, paddingCurr, isMainObj, pretty);
            }
        });
    }

    static void toJsonMap(final Map<?, ?> obj, final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote, int padding, final boolean innerObj, final Deque<JsonConverterRunner> exeStack, char quote, final String paddingCurr, final int paddingPlusOne, final String paddingCurrPlusOne, boolean isMainObj, boolean pretty) {
        //enumerate sub nodes
        // The closing brace is pushed first so that it pops last, after every entry.
        toJsonEndObj(buf, exeStack, paddingCurr, padding, CLOSE_CHAIN_BRKT, innerObj, pretty);

        // Copies the entries into an indexed list so they can be pushed in reverse. They then pop
        // in iteration order with commas between them.
        Set<?> entrySet = obj.entrySet();
        List<Object> l = Utils.newArrList(entrySet.size());
        for(Object o: entrySet) {
            l.add(o);
        }

        int     len = l.size();
        for(int i = len - 1; i >= 0; i--) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) l.get(i);
            toJsonMapEntry(buf, dateFormat, useDoubleQuote, exeStack, paddingCurr, paddingCurrPlusOne, paddingPlusOne, quote, (i != len - 1), e, e.getValue(), isMainObj, pretty);
        }

        toJsonStartObj(buf, innerObj, exeStack, paddingCurr, OPEN_CHAIN_BRKT);
    }

    /**
     * Writes the quoted key and a colon, then the value as an inner object one level deeper. A
     * null key is written as the quoted text "null"; other keys use toString.
     */
    static void toJsonMapEntry(final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote, final Deque<JsonConverterRunner> exeStack, final String paddingCurr, final String paddingCurrPlusOne, final int paddingPlusOne, final char quote, boolean withComma, final Map.Entry<?, ?> e, final Object value, boolean isMainObj, boolean pretty) {
        toJsonComma(buf, exeStack, withComma);
        exeStack.push(new JsonConverterRunner() {
            @Override
            public void run() throws IOException {
                if(e.getKey() == null) {
                    buf.append(paddingCurrPlusOne).append(quote).append(NULL_CONSTANT_VALUE).append(quote).append(SEP_CHT);
                } else {
                    buf.append(paddingCurrPlusOne).append(quote).append(e.getKey().toString()).append(quote).append(SEP_CHT);
                }

                toJson(value, buf, dateFormat, useDoubleQuote, paddingPlusOne, true, exeStack, paddingCurr, isMainObj, pretty);
            }
        });
    }

    /**
     * Deferred so that the reflection happens when the task runs. The object's reflected values
     * are then written as a map. Reflection failures become IOException, which toJsonInternal
     * rethrows as IllegalStateException.
     */
    static void toJsonPojo(final Object obj, final Writer buf, final DateFormat dateFormat, final boolean useDoubleQuote, final boolean innerObj, final Deque<JsonConverterRunner> exeStack, final char quote, final int padding, final String paddingCurr, final int paddingPlusOne, final String paddingCurrPlusOne, final boolean isMainObj, final boolean pretty) {
        exeStack.push(new JsonConverterRunner() {
            @Override
            public void run() throws IOException {
                try {
                    toJsonMap(Utils.getReflectionValues(obj), buf, dateFormat, useDoubleQuote, padding, innerObj, exeStack, quote, paddingCurr, paddingPlusOne, paddingCurrPlusOne, isMainObj, pretty);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /**
     * Inner objects get no prefix here, because the entry or item task has already written it.
     */
    static void toJsonStartObj(final Writer buf, final boolean innerObj, final Deque<JsonConverterRunner> exeStack, final String paddingCurr, final char brk) {
        exeStack.push(new JsonConverterRunner() {
            @Override
            public void run() throws IOException {
                if (innerObj) {
                    buf.append(brk);
                } else {
                    buf.append(paddingCurr).append(brk);
                }
            }
        });
    }

    /**
     * Puts a newline before the closing bracket at padding 0, or in pretty mode for a top-level
     * object. Otherwise only the prefix is written before the bracket.
     */
    static void toJsonEndObj(final Writer buf, final Deque<JsonConverterRunner> exeStack, final String paddingCurr, final int padding, final char brk, final boolean innerObj, final boolean pretty) {
        exeStack.push(new JsonConverterRunner() {
            @Override
            public void run() throws IOException {
                if (padding == 0 || (pretty && !innerObj)) {
                    buf.append(EOL_CHT).append(paddingCurr).append(brk);
                } else {
                    buf.append(paddingCurr).append(brk);
                }
            }
        });
    }

    /**
     * Pushes a comma task only when asked, which leaves no comma after the last item or entry.
     */
    static void toJsonComma(final Writer buf, final Deque<JsonConverterRunner> exeStack, boolean withComma) {
        if (withComma) {
            exeStack.push(new JsonConverterRunner() {
                @Override
                public void run() throws IOException {
                    buf.append(CMA_CHT);
                }
            });
        }
    }

    /**
     * Inner values follow a key or item prefix already written, so only top-level values get the
     * prefix.
     */
    static void toJsonText(final Object obj, final Writer buf, final boolean innerObj, char quote, String paddingCurrPlusOne) throws IOException {
        if (innerObj) {
            buf.append(quote).append(obj.toString()).append(quote);
        } else {
            buf.append(paddingCurrPlusOne).append(quote).append(obj.toString()).append(quote);
        }
    }

    static void toJsonConstant(final Object obj, final Writer buf, final boolean innerObj, String paddingCurrPlusOne) throws IOException {
        if (innerObj) {
            buf.append(obj.toString());
        } else {
            buf.append(paddingCurrPlusOne).append(obj.toString());
        }
    }

    /**
     * Without a DateFormat the date's toString is used; in both cases the result is quoted.
     */
    static void toJsonDate(final Date obj, final Writer buf, final DateFormat dateFormat, final boolean innerObj, char quote, String paddingCurrPlusOne) throws IOException {
        if (innerObj) {
            if (dateFormat == null) {
                buf.append(quote).append(obj.toString()).append(quote);
            } else {
                buf.append(quote).append(dateFormat.format(obj)).append(quote);
            }
        } else {
            if (dateFormat == null) {
                buf.append(paddingCurrPlusOne).append(quote).append(obj.toString()).append(quote);
            } else {
                buf.append(paddingCurrPlusOne).append(quote).append(dateFormat.format(obj)).append(quote);
            }
        }
    }

    /**
     * Collects the output of the Writer overload into a String.
     */
    static String toJsonInternal(Object obj, DateFormat dateFormat, boolean useDoubleQuote, int padding, boolean innerObj, boolean isMainObj, boolean pretty) {
        StringWriter buf = new StringWriter();
        toJsonInternal(obj, dateFormat, useDoubleQuote, padding, innerObj, buf, isMainObj, pretty);
        return buf.toString();
    }

    /**
     * Sets the in-progress flag for the whole write and pushes obj as the current root, so nested
     * calls see it. It then seeds the task deque and runs tasks until the deque is empty. The root
     * is popped in finally, even on failure. IOException from the Writer or from reflection is
     * rethrown unchecked.
     */
    static void toJsonInternal(Object obj, DateFormat dateFormat, boolean useDoubleQuote, int padding, boolean innerObj, Writer buf, boolean isMainObj, boolean pretty) {
        try(ALock l = TOJSONLOCK.open()) {
            pushRootStack(obj);
            Deque<JsonConverterRunner> exeStack = Utils.newDeque();
            toJson(obj, buf, dateFormat, useDoubleQuote, padding, innerObj, exeStack, null, isMainObj, pretty);
            while (!exeStack.isEmpty()) {
                exeStack.pop().run();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            popRootStack(obj);
        }
    }

    /**
     * Uses the default precisions read from the environment.
     */
    static JsonTokenizer tokenize(CharSequence json, char jsonQuote, boolean lenient) {
        return tokenize(json, jsonQuote, lenient, START_NUMERIC, START_FRACTION);
    }

    /**
     * Null or empty text yields an empty VAL tokenizer without walking. Otherwise each character
     * is fed to the walker in order. A parse error is rethrown with the walker's character and
     * line message. popRoot runs whether or not parsing failed, and close builds the final
     * tokenizer.
     */
    static JsonTokenizer tokenize(CharSequence json, char jsonQuote, boolean lenient, Numeric nprecision, Fraction fprecision) {
        if(NullCheck.isNullOrEmpty(json)) {
            return new JsonTokenizer(JsonObjectType.VAL);
        }

        JsonWalker walker = new JsonWalker(jsonQuote, lenient, nprecision, fprecision);
        try {
            for (int i = 0; i < json.length(); i++) {
                walker.nextChar(json.charAt(i));
            }
        } catch (JsonParseException e) {
            throw new JsonParseException(walker.getCharAndLineErrMessage(json));
        } finally {
            walker.popRoot();
        }

        return walker.close(json);
    }
}
