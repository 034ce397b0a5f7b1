/*
 * Subclass of WSCryptoFilter that inherits every timing and crypto method unchanged.
 */
package cn.com.talletia.cryptofilter.ws;

public class WSCryptoResponseFilter  extends WSCryptoFilter {

}
