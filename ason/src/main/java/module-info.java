module org.brivefen.ason {
	requires java.base;
	// Transitive: public signatures here expose org.brivefen.utils types like Numeric.
	requires transitive org.brivefen.utils;
	
	exports org.brivefen.ason;
}
