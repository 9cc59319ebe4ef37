/*
 * Renders a single-line outlined field whose container fill changes between the focused and
 * unfocused states. It is fully controlled: the text comes from query and each edit goes out
 * through onQueryChange, so the caller must feed the new value back or typing shows nothing. While
 * isLoading is true, a small spinner replaces the trailing search button.
 */
package com.example.mycompose.ammusic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/** A translucent rounded search field; the keyboard's search key and the icon both search. */
@Composable
fun GlassSearchBar(query: String, onQueryChange: (String) -> Unit, onSearch: () -> Unit, isLoading: Boolean) {
    // ImeAction.Search shows a search key on the keyboard, and KeyboardActions sends it to
    // onSearch; this works even while loading, because only the trailing icon is swapped out.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
        placeholder = { Text("搜索歌曲、歌手") },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ),
        trailingIcon = {
            if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else IconButton(onClick = onSearch) { Icon(Icons.Rounded.Search, contentDescription = "搜索") }
        }
    )
}
