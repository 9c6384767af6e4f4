package app.listeners;

/**
 * Receives the text saved in the note editor.
 */
public interface AttachmentListener {

    void onNoteSaved(String note);
}
