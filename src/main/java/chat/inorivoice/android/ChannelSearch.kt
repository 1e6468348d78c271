/*
 * Provides a channel-search control that switches between a collapsed bar showing the current
 * query and an expanded single-line text field, plus a shared rounded tool surface and icon
 * button. The query text is hoisted: it is read from the caller and written back through change,
 * while ChannelSearch keeps only expansion and focus state. Every close path hides the keyboard
 * and clears focus before collapsing. Becoming inactive while expanded forces a close.
 */
package chat.inorivoice.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Minimum touch target; it serves as both the tool button size and the collapsed bar height.
 */
val ChannelToolTarget = 48.dp

private val ChannelToolShape = RoundedCornerShape(12.dp)

/**
 * The background is inset 8dp top and bottom inside the full box, so at a 48dp target the visible
 * pill is 32dp tall while the whole 48dp stays touchable; content is centered over it.
 */
@Composable
fun ChannelToolSurface(
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.() -> Unit,
) { Box(modifier, contentAlignment = Alignment.Center) { Box(Modifier.matchParentSize().padding(vertical = 8.dp).background(MaterialTheme.colorScheme.surfaceContainer, ChannelToolShape).border(MaterialTheme.colorScheme.controlEdge, ChannelToolShape)); content() } }

@Composable
fun ChannelToolButton(
  icon: ImageVector,
  label: String,
  tag: String,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  // Clipping before clickable keeps the ripple inside the rounded shape; the icon has a null
  // description, so label is the only spoken text.
  ChannelToolSurface(Modifier.size(ChannelToolTarget).clip(ChannelToolShape).clickable(enabled = enabled, role = Role.Button, onClick = onClick).semantics(mergeDescendants = false) { contentDescription = label }.testTag(tag)) {
    Icon(icon, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}

@Composable
fun ChannelSearch(m: InoriModel, query: String, active: Boolean = true, change: (String) -> Unit) {
  // Keyed on accountGeneration and community, so a change in either drops the saved value and the
  // search starts collapsed again.
  var expanded by rememberSaveable(m.accountGeneration, m.community) { mutableStateOf(false) }
  // Holds the previous focus state so that the focus callback can tell a real focused-to-unfocused
  // change from the first unfocused report.
  var focused by remember { mutableStateOf(false) }
  val keyboardController = LocalSoftwareKeyboardController.current
  val focusManager = LocalFocusManager.current
  val focusRequester = remember { FocusRequester() }

  // Hides the keyboard and clears focus first, then collapses.
  fun closeSearch() {
    keyboardController?.hide()
    focusManager.clearFocus()
    expanded = false
  }

  // Back is intercepted only while the search is active and expanded; otherwise it passes through.
  BackHandler(active && expanded) { closeSearch() }
  // When active turns false while expanded, the search closes so no hidden field keeps focus.
  LaunchedEffect(active) {
    if (!active && expanded) {
      closeSearch()
    }
  }
  // The text field exists only in the expanded branch, so focus is requested in an effect that
  // runs after expansion has recomposed.
  LaunchedEffect(expanded) {
    if (active && expanded) {
      focusRequester.requestFocus()
    }
  }

  val placeholder = m.t("查找频道", "Find channels")
  if (!expanded) {
    ChannelToolSurface(
      Modifier
        .fillMaxWidth()
        .height(ChannelToolTarget)
        .clip(ChannelToolShape)
        .clickable(enabled = active, onClickLabel = placeholder, role = Role.Button) { expanded = true }
        .testTag("channel-search-collapsed"),
    ) {
      // The end padding drops to zero when the 36dp clear button is shown, because the button
      // supplies its own spacing.
      Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = if (query.isBlank()) 8.dp else 0.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(InoriIcons.search, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
          if (query.isBlank()) placeholder else query,
          Modifier.weight(1f).padding(start = 6.dp),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.bodyMedium,
        )
        if (query.isNotBlank()) {
          // Clears the query and runs the full close path from the collapsed view.
          IconButton({
            if (active) {
              change("")
              closeSearch()
            }
          }, Modifier.size(36.dp), enabled = active) { Icon(InoriIcons.close, m.t("清除搜索", "Clear search"), Modifier.size(16.dp)) }
        }
      }
    }
    // Returning early keeps the expanded row from being composed.
    return
  }

  Row(
    Modifier.fillMaxWidth().heightIn(min = ChannelToolTarget).background(MaterialTheme.colorScheme.surfaceContainer, ChannelToolShape).border(1.dp, MaterialTheme.colorScheme.outline, ChannelToolShape).padding(start = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(InoriIcons.search, null, Modifier.size(18.dp))
    BasicTextField(
      value = query,
      onValueChange = { if (active) change(it) },
      modifier = Modifier
        .weight(1f)
        .padding(horizontal = 8.dp)
        .focusRequester(focusRequester)
        .semantics(mergeDescendants = false) { contentDescription = m.t("查找频道", "Find channels") }
        .onFocusChanged {
          // Losing focus after having had it collapses the search, for example when the user taps
          // elsewhere.
          if (focused && !it.isFocused) {
            keyboardController?.hide()
            expanded = false
          }
          focused = it.isFocused
        }
        .testTag("channel-search-input"),
      enabled = active,
      textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { closeSearch() }),
      singleLine = true,
      cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    ) { input ->
      Box(contentAlignment = Alignment.TopStart) {
        // This check uses isEmpty, but the collapsed view uses isBlank. For a query of a single
        // space, the collapsed bar shows the placeholder and no clear button, while the expanded
        // field shows the space, no placeholder and a clear button.
        if (query.isEmpty()) Text(placeholder, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        input()
      }
    }
    if (query.isNotEmpty()) {
      IconButton({
        if (active) {
          change("")
          // Unlike the collapsed clear, this one keeps editing: it refocuses the field and shows
          // the keyboard again.
          focusRequester.requestFocus()
          keyboardController?.show()
        }
      }, Modifier.size(44.dp).testTag("channel-search-clear"), enabled = active) { Icon(InoriIcons.close, m.t("清除搜索", "Clear search"), Modifier.size(18.dp)) }
    }
    // An explicit close that uses the same path as Back and the keyboard's search action.
    TextButton(::closeSearch, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(m.t("收起", "Done")) }
  }
}
