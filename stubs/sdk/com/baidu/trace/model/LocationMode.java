// Stand-in for the Baidu trace SDK's LocationMode (closed SDK, no registry serves it).
package com.baidu.trace.model;

public enum LocationMode {
    High_Accuracy
}
