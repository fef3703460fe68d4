// Stand-in for the Baidu trace SDK's OnTrackListener (closed SDK, no registry serves it).
package com.baidu.trace.api.track;

public abstract class OnTrackListener {
}
