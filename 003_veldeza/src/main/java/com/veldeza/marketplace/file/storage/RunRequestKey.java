/*
 * Empty marker type; neither CompanyKey nor HistoryKey implements it.
 */
package com.veldeza.marketplace.file.storage;

public interface RunRequestKey {
}
