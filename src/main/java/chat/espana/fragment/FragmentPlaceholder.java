/*
 * Declares an empty public class in the fragment package, with no members.
 */
package chat.espana.fragment;

public class FragmentPlaceholder {
}
