// Stand-in for the Tencent IM SDK's TIMMessageLocator (closed SDK, no registry serves it).
package com.tencent.imsdk.ext.message;

public class TIMMessageLocator {
}
