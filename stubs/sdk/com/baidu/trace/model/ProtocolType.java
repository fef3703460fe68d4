// Stand-in for the Baidu trace SDK's ProtocolType (closed SDK, no registry serves it).
package com.baidu.trace.model;

public enum ProtocolType {
    HTTP
}
