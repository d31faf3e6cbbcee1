// Jobs of the provenance parts (001-004).
import com.intellij.code.provenance.ChangeKindDetectorEP
import com.intellij.code.provenance.DocumentChangesKind
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Disposer

fun provenanceJobs() = mapOf(
  "provenance-kind" to Job("provenance-kind <text> [word=KIND…]  (detectors, in order, claiming a text that contains the word)", ::provenanceKind),
)

private fun provenanceKind(args: List<String>) {
  val text = args.first()
  val plugin = Disposer.newDisposable("detectors")
  for ((word, kind) in args.drop(1).map { it.split('=', limit = 2) }) {
    ExtensionPointName<ChangeKindDetectorEP>("com.intellij.code.provenance.changeKindDetector").registerExtension(object : ChangeKindDetectorEP {
      override fun detectKind(event: DocumentEvent) = if (word in event.newFragment) DocumentChangesKind.valueOf(kind) else null
    }, plugin)
  }
  val event = DocumentEvent(DocumentImpl(text), 0, "", text)
  println("kind: ${ChangeKindDetectorEP.detectKind(event) ?: "none"}")
  Disposer.dispose(plugin)
}
