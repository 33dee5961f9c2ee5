/*
 * Declares a two-operation media player contract: saving its current state, and closing.
 */
package zallavan.analytics;

public interface IZallavanMediaPlayer {
    void saveCurrentState();
    void close();
}
