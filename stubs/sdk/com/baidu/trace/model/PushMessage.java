// Stand-in for the Baidu trace SDK's PushMessage (closed SDK, no registry serves it).
package com.baidu.trace.model;

public class PushMessage {
}
