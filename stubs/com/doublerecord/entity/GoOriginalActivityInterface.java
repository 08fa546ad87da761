package com.doublerecord.entity;

/**
 * Stand-in for the MeiX record SDK (served by no registry): the callback that the record page's
 * "go original" call reaches, with the params string the page passes.
 */
public interface GoOriginalActivityInterface {
    void goOriginalView(String params);
}
