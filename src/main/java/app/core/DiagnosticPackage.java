/*
 * A connection-diagnostics report ready to save and upload: its file name and its JSON content,
 * as built by ConnectionDiagnostics.buildReport.
 */
package app.core;

public final class DiagnosticPackage {
    public final String fileName;
    public final String content;

    public DiagnosticPackage(String fileName, String content) {
        this.fileName = fileName;
        this.content = content;
    }
}
