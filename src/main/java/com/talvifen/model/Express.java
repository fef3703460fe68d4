/*
 * Serializable express type as a public id and name pair.
 */
package com.talvifen.model;

import java.io.Serializable;

/**
 * 快递类型
 */
public class Express implements Serializable {

    private static final long serialVersionUID = 1L;

    public String expressId;
    public String expressName;
}
