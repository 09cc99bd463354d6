/**
 * Holds up to 32 TriggerRegion entries in insertion order, and add returns false once 32 are held.
 * updateAll runs checkTouch on each entry whose finished flag is false; an exception from any
 * entry ends that pass for the entries after it. clear drops all entries by replacing the array.
 */
public final class TaskQueue
{
    int     size = 0;
    TriggerRegion items[];
    int cursor = 0;

    public final  boolean add(TriggerRegion region)
    {
        try
        {
            if(size >= 32)
                return false;
            items[size] = region;
            size++;
            return true;
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
        return false;
    }

    public final  void updateAll()
    {
        cursor = 0;
        try
        {
            cursor = 0;
            while(cursor < size)
            {
                if(!items[cursor].finished)
                    items[cursor].checkTouch();
                cursor++;
            }
        }
        catch(Exception _ex) { }
    }

    public TaskQueue()
    {
        items = new TriggerRegion[32];
    }

    public final  void clear()
    {
        items = new TriggerRegion[32];
        size = 0;
    }
}
