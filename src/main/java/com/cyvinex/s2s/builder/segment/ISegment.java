/*
 * Read-only accessors for one segment's duration, identifiers, numbering and stream position.
 */
package com.cyvinex.s2s.builder.segment;

public interface ISegment {

  int getSegmentDuration();

  String getPresentationId();

  long getStreamPosition();

  int getSegmentNumber();

  int getStateItemNumber();
}
