// Stand-in for the Baidu document reader SDK's BDocInfo (closed SDK, no registry serves it).
package com.baidu.bdocreader;

public class BDocInfo {
    final String host;
    final String docId;
    final String docType;
    final String token;
    String docTitle;
    int totalPage;
    int startPage;

    public BDocInfo(String host, String docId, String docType, String token) {
        this.host = host;
        this.docId = docId;
        this.docType = docType;
        this.token = token;
    }

    public BDocInfo setLocalFileDir(String localFileDir) {
        return this;
    }

    public BDocInfo setTotalPage(int totalPage) {
        this.totalPage = totalPage;
        return this;
    }

    public BDocInfo setDocTitle(String docTitle) {
        this.docTitle = docTitle;
        return this;
    }

    public BDocInfo setStartPage(int startPage) {
        this.startPage = startPage;
        return this;
    }
}
