/*
 * Holds an identifier record that Gson writes as compact JSON under the short annotated keys.
 */
package com.cyvinex.s2s.collector;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class OldSui {

  @SerializedName("id")
  private String id;
  @SerializedName("lt")
  private int lifetime;
  @SerializedName("o")
  private String operatingSystem;
  @SerializedName("dt")
  private String deviceType;
  @SerializedName("ai")
  private String advertisingId;
  @SerializedName("cd")
  private int creationDate;
  @SerializedName("t")
  private String sensicTechId;

  public OldSui() {
  }

  /**
   * Sets id to an empty string whatever s holds; other fields keep their defaults.
   */
  public OldSui(String s) {
    this.id = "";
  }

  public String getId() {
    return id;
  }

  void setId(String id) {
    this.id = id;
  }

  int getLifetime() {
    return lifetime;
  }

  void setLifetime(int lifetime) {
    this.lifetime = lifetime;
  }

  /**
   * A default Gson skips null string fields, but the int fields always appear, as 0 when unset.
   */
  public String toJSON() {
    return new Gson().toJson(this);
  }
}
