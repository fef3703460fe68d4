package com.talvifen.model;

import java.io.File;

public class MediaAttachment {

	public int type;
	public int pathType;
	public File mediaFile;
	public String fileId;
	public int useType;
	public String filePath;
	public long detailId;
	public int attachId;

}
