/*
 * Marks a list item that is both an Item and a Kotlin Function.
 */
package box;

import kotlin.Function;

public interface BoxListItem extends Item, Function {}
