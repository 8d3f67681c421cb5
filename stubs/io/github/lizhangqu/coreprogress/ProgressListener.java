/* Replacement for the coreprogress library, which no registry serves: told how far a body is sent. */
package io.github.lizhangqu.coreprogress;

public interface ProgressListener {
    /** percent runs from 0 to 1; speed is in bytes a second. */
    void onProgressChanged(long numBytes, long totalBytes, float percent, float speed);
}
