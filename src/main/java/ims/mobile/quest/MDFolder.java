/*
 * Models a folder node in a tree of items: children sit in itemList, and adding one stamps it with
 * this folder's id as parent and, for nested folders, a level one deeper. Lookups by id, inner id
 * or question id walk the tree depth-first and return the first match. getScreensInOrder reads a
 * per-folder order string from a shared table and writes back a shuffled order for any items it
 * lacks. getNextPrevScreen steps through that order, descending into folders and climbing out
 * through getParentIdPath. setSequence and getSequence number the items depth-first.
 */
package ims.mobile.quest;

import android.content.res.Resources;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class MDFolder extends MDItem implements MDScreenHolder
{
	protected ArrayList<MDItem> itemList = new ArrayList();
	
	private boolean randItems = false;
	/**
	 * Caches getScreenLen's result; it stays -1 until that first call, and neither addItem nor
	 * setItems clears it, so counts taken before the tree is complete stay fixed.
	 */
	private int screensLen = -1;
	private int level = 0;
	
	/**
	 * Set by setSequence to how many numbers this folder's subtree used.
	 */
	protected int seqSize = -1;
	
	public MDFolder( String folderId, String innerId )
	{
		super( folderId, innerId );
		type = 'F';
	}

	/**
	 * Shares the source folder's child objects in a new list and copies its random flag; level,
	 * cached counts and sequence data start fresh.
	 */
	public MDFolder(MDItem item) 
	{
		super(item);
		
		type = 'F';
		
		if(item instanceof MDFolder)
		{
			itemList = new ArrayList(((MDFolder)item).itemList);
			randItems = ((MDFolder)item).isRandItems();
		}
	}
	
	public int getLevel() 
	{
		return level;
	}
	
	public void setLevel(int level) 
	{
		this.level = level;
	}
	
	public boolean isRandItems() 
	{
		return randItems;
	}
	
	public void setRandItems( boolean randItems )
	{
		this.randItems = randItems;
	}
	
	/**
	 * Level is taken from this folder's level at the moment of adding, so a folder should get its
	 * own level before it receives sub-folders.
	 */
	public void addItem( MDItem screen )
	{
		itemList.add( screen );
		screen.parentId = getId();
		if( screen instanceof MDFolder )
		{
			( (MDFolder)screen ).setLevel( getLevel() + 1 );
		}
	}
	
	/**
	 * Searches nested folders as well; a missing id yields null from getItem, which fails the
	 * instanceof test and so raises the exception.
	 */
	public MDItem getScreen( String id )
	{
		MDItem ret = getItem( id );
		if( !( ret instanceof MDItem ) )
		{
			throw new IllegalArgumentException( "Screen not found for " + id );
		}
		return ret;		
	}
	
	public MDItem getItem( int index )
	{
		return itemList.get( index );
	}
	
	public int getItemsLen()
	{
		return itemList.size();
	}
	
	
	protected void setItems( MDItem[] items )
	{
		itemList.clear();
		itemList.addAll( Arrays.asList( items ) );
	}
	
	/**
	 * Counts leaf items at every depth, with folders adding their contents but not themselves: for
	 * children A and F{B, C} the result is 3.
	 */
	public int getScreenLen()
	{
		int x = 0;
		if( screensLen == -1 )
		{
			for( int i = 0; i < itemList.size(); i++ )
			{
				if( itemList.get( i ) instanceof MDFolder )
				{
					x += ( (MDFolder)itemList.get( i ) ).getScreenLen();
				}
				else if( itemList.get( i ) instanceof MDItem )
				{
					x ++;
				}
			}
			screensLen = x;
		}
		else
		{
			x = screensLen;
		}
		return x;
	}

	
	/**
	 * Matches ids ignoring case and checks each child before searching inside it, so a shallower
	 * match wins over a deeper one; returns null when nothing matches.
	 */
	public MDItem getItem( String id )
	{
		for( int i = 0; i < itemList.size(); i++ )
		{
			MDItem ret = itemList.get( i );
			if( ret.getId().equalsIgnoreCase( id ) )
			{
				return ret;
			}
			if( ret instanceof MDScreenHolder )
			{
				ret = ( (MDScreenHolder)ret ).getItem( id );
				if( ret != null )
				{
					return ret;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the item whose inner id matches, or the first non-folder item holding a question
	 * with that inner id; questions stored on a folder itself are not checked here.
	 */
	public MDItem getScreenForInnerId( String innerId )
	{
		for( int s = 0; s < itemList.size(); s++ )
		{
			MDItem item = itemList.get( s );
			if( item.getInnerId().equalsIgnoreCase( innerId ) )
			{
				return item;
			}
			else if( item instanceof MDFolder )
			{
				MDItem screen = ( (MDFolder)item ).getScreenForInnerId( innerId );
				if( screen != null )
				{
					return screen;
				}
			}
			else if( item instanceof MDItem )
			{
				for( int q = 0; q < item.getQuestionsLen(); q++ )
				{
					if( item.getQuestion( q ).getInnerId().equalsIgnoreCase( innerId ) )
					{
						return item;
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Same search as getScreenForInnerId, but it compares item ids and question quest ids.
	 */
	public MDItem getScreenForQuestId( String questId )
	{
		for( int s = 0; s < itemList.size(); s++ )
		{
			MDItem item = itemList.get( s );
			if( item.getId().equalsIgnoreCase( questId ) )
			{
				return item;
			}
			else if( item instanceof MDFolder )
			{
				MDItem screen = ( (MDFolder)item ).getScreenForQuestId( questId );
				if( screen != null )
				{
					return screen;
				}
			}
			else if( item instanceof MDItem )
			{
				for( int q = 0; q < item.getQuestionsLen(); q++ )
				{
					if( item.getQuestion( q ).getQuestId().equalsIgnoreCase( questId ) )
					{
						return item;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The order string for this folder is stored under "SCREEN_" plus its id and lists child ids
	 * separated by semicolons. Example: stored "B;A" with children A, B, C leaves C missing, so C
	 * is appended, "B;A;C" is written back, and B, A, C is returned.
	 */
	public ArrayList<MDItem> getScreensInOrder( Hashtable<String, String> order )
	{
		// With no table the live itemList itself is returned, so callers must not modify it.
		if( order == null )
		{
			return itemList;
		}
		
		String orderValue = order.get( "SCREEN_" + getId() );
		// With no stored order and random off, natural order is used and nothing is written; with
		// random on, every child counts as missing, so a fresh shuffle is stored and reused on
		// later calls.
		if( orderValue == null && !isRandItems() )
		{
			return itemList;
		}

		ArrayList<String> randList;
		if( orderValue == null )
		{
			randList = new ArrayList();
		}
		else
		{
			randList = Utils.extractValues( orderValue, ";" );
		}
		
		ArrayList<String> notExist = new ArrayList();
		
		for( int i = 0; i < itemList.size(); i++ )
		{
			MDItem item = itemList.get( i );

			if( !randList.contains( item.getId() ) )
			{
				notExist.add( item.getId() );
			}
		}
		
		// items missing from the stored order are shuffled and appended, and the order is saved back
		if( notExist.size() > 0 )
		{
			notExist = ran( notExist );
			if( randList.size() > 0 )
			{
				DebugMessage.println( "Some items not found in order for " + getId() + " " + notExist, 3 );
			}
			randList.addAll( notExist );
			
			DebugMessage.println( "Setting new random order for folder " + getId() + " " + randList, 1 );
			order.put( "SCREEN_" + getId(), Utils.arrayToStr( randList.toArray( new String[ 0 ] ), ";" ) );
		}
		
		ArrayList<MDItem> ret = new ArrayList();
		for( int i = 0; i < randList.size(); i++ )
		{
			String id = randList.get( i );
			// Each stored id is resolved with getScreen, which throws if no item in this subtree
			// has that id.
			MDItem item = getScreen( id );
			ret.add( item );
		}
		return ret;
	}	
	
	/**
	 * Empties the list it is given by moving random elements out one at a time; the returned list
	 * holds the same ids in shuffled order.
	 */
	protected ArrayList<String> ran( ArrayList<String> toRand )
	{
		ArrayList<String> ret = new ArrayList();
		while( toRand.size() > 0 )
		{
			int pos = Utils.random( toRand.size() - 1 );
			ret.add( toRand.remove( pos ) );
		}
		return ret;
	}

	public MDItem getNextPrevScreen( MDItem item, boolean next )
	{
		return getNextPrevScreen( item, next, null );
	}
	
	
	/**
	 * For a direct child or null, the start index of -1 or size makes the first step land on the
	 * first or last entry, and a folder neighbour is entered from its first or last screen.
	 * Returns null at either end. For a deeper item, asks the top-level folder that contains it,
	 * and if that folder is exhausted, steps past that folder at this level.
	 */
	public MDItem getNextPrevScreen( MDItem item, boolean next, Hashtable<String, String> order )
	{
		MDItem ret;
		if( ( item == null || item.getParentId().equals( getId() ) ) )
		{
			ArrayList<MDItem> screenList = getScreensInOrder( order );
			int index = next ? -1 : screenList.size();
			if( item != null )
			{
				index = screenList.indexOf( item );
				if( index == -1 )
				{
					throw new Resources.NotFoundException( "Screen not found for id '" + item.getId() + "'" );
				}
			}
			
			if( next )
			{
				if( ( index + 1 ) == screenList.size() )
				{
					ret = null;
				}
				else
				{
					ret = screenList.get( index + 1 );
					if( ret instanceof MDFolder )
					{
						ret = ( ( MDFolder )ret ).getNextPrevScreen( null, next, order );
					}
				}
			}
			else
			{
				if( ( index - 1 ) < 0 )
				{
					ret = null;
				}
				else
				{
					ret = screenList.get( index - 1 );
					if( ret instanceof MDFolder )
					{
						ret = ( ( MDFolder )ret ).getNextPrevScreen( null, next, order );
					}
				}
			}
		}
		else
		{
			String[] idPath = getParentIdPath( item, this );
			MDFolder folder = ( MDFolder )getItem( idPath[ 0 ] );
			ret = folder.getNextPrevScreen( item, next, order );
			if( ret == null )
			{
				ret = getNextPrevScreen( folder, next, order );
			}
		}
		return ret;
	}
	
	
	/**
	 * Collects ancestor ids from the outermost down. When holder is a folder, it stops once an
	 * ancestor's parent is that folder. Example: root R holds F1, F1 holds F2, F2 holds S; the
	 * path for S is [F1, F2], so index 0 is R's direct child.
	 */
	public static String[] getParentIdPath( MDItem item, MDScreenHolder holder )
	{
		ArrayList<String> ret = new ArrayList();
		while( item.getParentId() != null )
		{
			ret.add( 0, item.getParentId() );
			item = holder.getItem( item.getParentId() );
			if( holder instanceof MDFolder && ( ( MDFolder )holder ).getId().equals( item.getParentId() ) )
			{
				break;
			}
		}
		return ret.toArray( new String[ 0 ] );
	}
	
	
	/**
	 * A folder's own questions are checked before its contents are searched.
	 */
	public MDQuestion getQuestForInnerId( String innerId )
	{
		for( int i = 0; i < itemList.size(); i++ )
		{
			MDItem item = itemList.get( i );
			MDQuestion[] quests = item.getQuestions();
			for( int j = 0; j < quests.length; j++ )
			{
				if( quests[ j ].getInnerId().equalsIgnoreCase( innerId ) )
				{
					return quests[ j ];
				}
			}
			if( item instanceof MDFolder )
			{
				MDQuestion questForInnerId = ( (MDFolder)item ).getQuestForInnerId( innerId ); 
				if( questForInnerId != null )
				{
					return questForInnerId;
				}
			}
		}
		return null;
	}

	
	/**
	 * Sums the question counts of the leaves below; a folder's own question list is not counted
	 * here.
	 */
	public int getQuestionsLen()
	{
		int ret = 0;
		for( int i = 0; i < itemList.size(); i++ )
		{
			MDItem item = itemList.get( i );
			if( item instanceof MDFolder )
			{
				ret += ( (MDFolder)item ).getQuestionsLen();
			}
			else
			{
				ret += item.getQuestionsLen();
			}
		}
		return ret;
	}
	
	
	/**
	 * Numbers items depth-first and returns the next free number. Each sub-folder's result is
	 * reduced by one before the loop increments it, so a folder shares its number with its first
	 * child. Example from 1 with A, F{B, C}, D: A=1, F=2, B=2, C=3, D=4, returning 5 with seqSize
	 * 4.
	 */
	public int setSequence( int start )
	{
		int beg = start;
		for( int i = 0; i < itemList.size(); i++, start++ )
		{
			MDItem item = itemList.get( i );
			item.sequence = start;
			if( item instanceof MDFolder )
			{
				start = ( ( MDFolder )item ).setSequence( start ) - 1;
			}
		}
		seqSize = start - beg;
		return start;
	}
	
	// a negative result is the negated position of the found item, otherwise the next free position
	public int getSequence( MDItem forItem, int start, Hashtable<String, String> order )
	{
		ArrayList<MDItem> screens = getScreensInOrder( order );
		int ret;
		for( int i = 0; i < screens.size(); i++, start++ )
		{
			MDItem item = screens.get( i );
			if( item.getId().equals( forItem.getId() ) )
			{
				ret = -start;
				return ret;
			}
			if( item instanceof MDFolder )
			{
				MDFolder folder = (MDFolder)item;
				ret = folder.getSequence( forItem, start, order );
				if( ret < 0 )
				{
					return ret;
				}
				start = ret - 1;
			}
		}
		ret = start;
		return ret;
	}
	
	/**
	 * Flattens the tree into leaf items only, in depth-first order.
	 */
	public MDItem[] getAllStore()
	{
		ArrayList<MDItem> temp = new ArrayList();
		for( int i = 0; i < getItemsLen(); i++ )
		{
			MDItem item = getItem( i );
			if( item instanceof MDFolder )
			{
				temp.addAll( Arrays.asList( ( (MDFolder)item ).getAllStore() ) );
			}
			else
			{
				temp.add( item );
			}
		}
		return temp.toArray( new MDItem[ 0 ] );
	}


	/**
	 * Like getAllStore but also includes each folder, listed just before its contents.
	 */
	public MDItem[] getAllScreens()
	{
		ArrayList<MDItem> temp = new ArrayList();
		for( int i = 0; i < getItemsLen(); i++ )
		{
			MDItem item = getItem( i );
			if( item instanceof MDFolder )
			{
				temp.add( item );
				temp.addAll( Arrays.asList( ( (MDFolder)item ).getAllScreens() ) );
			}
			else
			{
				temp.add( item );
			}
		}
		return temp.toArray( new MDItem[ 0 ] );
	}
	
	
	/**
	 * When MDVirtItem.getMainScreenId returns an id, that id is used; otherwise the child's own id
	 * is used. The id is then matched exactly against the leaves at any depth.
	 */
	public boolean isChildOf( MDItem child )
	{
		String id = MDVirtItem.getMainScreenId( child.getId() );
		if( id == null )
		{
			id = child.getId();
		}
		MDItem[] stored = getAllStore();
		for( int i = 0; i < stored.length; i++ )
		{
			if( stored[ i ].getId().equals( id ) )
			{
				return true;
			}
		}
		return false;
	}
	
}
