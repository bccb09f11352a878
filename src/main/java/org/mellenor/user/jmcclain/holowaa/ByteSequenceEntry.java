/*
 * Entry that pairs a coordID string with an accessor for a byte sequence; public fields and the
 * no-arg constructor follow the entry conventions, and null fields act as wildcards when the entry
 * is used as a template.
 */
package org.mellenor.user.jmcclain.holowaa;

import net.jini.entry.AbstractEntry;

import org.mellenor.user.jmcclain.experimental.bytestore.ByteSequenceAccessor;

public class ByteSequenceEntry extends AbstractEntry {
  public String coordID;
  public ByteSequenceAccessor accessor;

  public ByteSequenceEntry() {
    super();
  }

  public ByteSequenceEntry(String coordID) {
    super();
    this.coordID = coordID;
  }

  public ByteSequenceEntry(String coordID, ByteSequenceAccessor accessor) {
    super();
    this.coordID = coordID;
    this.accessor = accessor;
  }
}
