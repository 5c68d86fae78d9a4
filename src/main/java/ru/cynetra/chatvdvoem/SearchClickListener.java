/*
 * Callback invoked with the Contact chosen from a search.
 */
package ru.cynetra.chatvdvoem;

import ru.cynetra.chatvdvoem.core.Contact;

interface SearchClickListener {
	void onClick(Contact contact);
}
