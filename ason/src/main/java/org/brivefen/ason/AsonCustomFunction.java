/*
 * Contract for plug-ins that Ason's static initializer instantiates from ason.customfunctions.
 */
package org.brivefen.ason;

public interface AsonCustomFunction {

	boolean onFilter(String string);

	Object apply(String string, Object object); 

}
