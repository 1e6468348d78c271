/*
 * Exposes the model's editableMessage as a plain String-to-String function.
 */
package chat.inorivoice.android

private class ImportedComposer(private val model: InoriModel) : (String) -> String {
    override fun invoke(text: String): String = model.editableMessage(text)
}
