package com.talvifen.model;

/** The asset list's name for {@link AssetInfo}. */
public class AssertInfo extends AssetInfo {
}
