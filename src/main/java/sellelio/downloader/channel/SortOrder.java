/*
 * Search sort choices; ZdfChannel maps Default to an empty sortBy value.
 */
package sellelio.downloader.channel;

public enum SortOrder {
	Default,
	Relevance,
	Latest
}
