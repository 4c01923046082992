/*
 * Wraps a Go-side session held under an integer reference number, and every native method acts on
 * that Go object. Both constructors register the proxy with Seq's reference tracking. incRefnum
 * records another Go reference when the proxy is handed back. The static block calls
 * Phonecore.touch so the native package is initialized before any method runs.
 */
package org.valnovel.phonecore;

import go.Seq;

import java.util.Arrays;

// Java proxy for a Go-side session object, tracked by its reference number.
public final class Session implements Seq.Proxy {
  static { Phonecore.touch(); }
  
  private final int refnum;
  
  /**
   * Adds a Go-side reference through Seq.incGoRef and returns refnum, which is final and never
   * changes after construction.
   */
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  
  public Session(String storePath) {
    // The Go side creates the session and returns its refnum, which is then tracked for this
    // proxy.
    this.refnum = __NewSession(storePath);
    Seq.trackGoRef(refnum, this);
  }
  
  /**
   * Wraps a refnum that already exists on the Go side without creating a new session.
   */
  Session(int refnum) {
    this.refnum = refnum;
    Seq.trackGoRef(refnum, this);
  }
  
  private static native int __NewSession(String storePath);
  
  public native void connect() throws Exception;
  
  public native String snapshot() ;
  
  public native String chatSnapshot() ;
  
  public native String chatHistory(String jid, long before, String beforeId) throws Exception;
  
  public native String chatHistoryForAccount(String accountID, String jid, long before, String beforeId) throws Exception;
  
  public native void saveVoiceTranslation(String jid, String messageID, String transcript, String translation) throws Exception;
  
  public native void saveVoiceTranslationForAccount(String accountID, String jid, String messageID, String transcript, String translation) throws Exception;
  
  public native void clearChatHistory() throws Exception;
  
  public native void clearChatHistoryForAccount(String accountID) throws Exception;
  
  public native long chatRevision() ;
  
  public native byte[] downloadChatVoice(String jid, String messageID) throws Exception;
  
  public native byte[] downloadChatVoiceForAccount(String accountID, String jid, String messageID) throws Exception;
  
  public native void sendText(String jid, String text) throws Exception;
  
  public native String queueText(String jid, String text, String original) throws Exception;
  
  public native void sendChatVoice(String accountID, String jid, String englishDraft, String chineseTranscript, byte[] ogg, long seconds) throws Exception;
  
  public native String pair(String phone) throws Exception;
  
  public native void logout() throws Exception;
  
  /**
   * The returned long is the same type of id that answer, hangup, setMuted and writeAudio take.
   */
  public native long dial(String target) throws Exception;
  
  public native void answer(long id) throws Exception;
  
  public native void hangup(long id) throws Exception;
  
  public native void setMuted(long id, boolean muted) ;
  
  
  public native void writeAudio(long id, byte[] pcm) throws Exception;
  
  
  /**
   * Unlike writeAudio, this takes no call id and declares no exception.
   */
  public native byte[] readAudio(long maxBytes) ;
  
  public native void transmitText(String ref) throws Exception;
  
  public native void close() throws Exception;
  

  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Session)) {
      return false;
    }
    return true;
  }

  /**
   * Hashes an empty array, so every Session yields the same value, 1.
   */
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {
      
    });
  }

  /**
   * Prints only "Session{}", with no field values.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Session").append("{");
    return b.append("}").toString();
  }
}
