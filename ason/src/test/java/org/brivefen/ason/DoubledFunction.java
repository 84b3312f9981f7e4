package org.brivefen.ason;

/**
 * A custom path function for CustomFunctionTest, named in ason.customfunctions (ason/pom.xml):
 * "doubled()" gives twice the number before it.
 */
public class DoubledFunction implements AsonCustomFunction {

	@Override
	public boolean onFilter(String string) {
		return "doubled()".equals(string);
	}

	@Override
	public Object apply(String string, Object object) {
		return ((Number) object).doubleValue() * 2;
	}
}
