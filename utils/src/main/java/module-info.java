/**
 * Declares the utilities module and makes its one package readable by other modules.
 */
module org.brivefen.utils {
	exports org.brivefen.utils;
}
