/*
 * Converts dotted IPv4 text into one long by finding the three dots and combining the four numeric
 * parts, most significant first.
 */
package com.garsadex.vpn.ip;

public class IpAddressParser {
	public IpAddressParser() {
	}

	/**
	 * 将字符串形式的IP地址转换为长整型数（以网络序）
	 * @param pstrIp 字符串形式的IP地址
	 * @return 表示此IP地址的长整型数，格式不正确时为-1
	*/
	public static long ipToLong(String pstrIp) {
		long longip = -1L;
		long result[] = new long[4];
		int i;

		i = pstrIp.indexOf(".");
		int j = pstrIp.indexOf(".",i+1);
		int k = pstrIp.indexOf(".",j+1);
		// Returns -1 when the text starts with a dot or lacks three dots in order; empty or
		// non-numeric parts also end at -1 through the catch.
		if(i == 0|| j <= i|| k <= j|| k ==-1){
			return longip;
		}
		try{
			result[0] = Long.parseLong((pstrIp.substring(0, i)));
			result[1] = Long.parseLong((pstrIp.substring(i+1,j)));
			result[2] = Long.parseLong((pstrIp.substring(j+1,k)));
			result[3] = Long.parseLong((pstrIp.substring(k + 1)));
			longip = ((result[0] << 24)+ (result[1] << 16)+ (result[2] << 8) + result[3]);

		}catch (NumberFormatException e){

		}

		return longip;
	}
}
