/*
 * Contract for records that expose a writable numeric id and a writable last-modified date.
 */
package com.veldeza.common.model.db;

import java.util.Date;

public interface WithIdAndModified {

    public Long getId();

    public void setId(Long id);

    public Date getModified();

    public void setModified(Date modified);
}
