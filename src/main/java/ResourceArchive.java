/*
 * Reads resources from packaged archives addressed by an int id: the bits above the lowest 10
 * select an archive part and the low 10 bits select an entry. Every accessor first calls
 * selectPart, which loads that part's header (entry sizes, per-entry flags and optionally the
 * whole data block) into the instance fields and records the part in the static currentPart. Entry
 * bytes then come either from a slice of memoryData, located by summing earlier sizes, or from the
 * entry's own resource file.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive
{
    public DataInputStream openResource(String resource)
    {
        InputStream is = getClass().getResourceAsStream(resource);
        return is != null ? new DataInputStream(is) : null;
    }

    public DataInputStream openPart(int part)
    {
        // Neither flag is cleared by reset, so once a part is opened here later headers also read
        // a data block and entries are served from memory.
        inMemory = multiPart = true;
        return openResource(pathFor(part, -1));
    }

    public void readInto(int index, byte data[])
    {
        // A missing resource still ends in the RuntimeException: readFully on the null stream
        // throws, and the close in finally fails silently.
        DataInputStream dataInputStream = openResource(pathFor(currentPart, index));
        try {
            dataInputStream.readFully(data, 0, data.length);
        }
        catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch(Exception ignored) {}
        }
    }

    public void reset()
    {
        sizes = null;
        flags = memoryData = null;
        currentPart = -1;
        onReset();
        ResourceLoader.touch();
    }

    public String buildPath(int archiveId, int entryIndex, String ext)
    {
        // Produces '/', the archive number, then 'part' and the entry number unless entryIndex is
        // -1, then '.' and ext, which adds nothing when null; the static buffer is cleared and
        // reused on every call.
        pathBuffer.setLength(0);
        pathBuffer.append('/');
        pathBuffer.append("");
        BaseCanvas.appendNumber(pathBuffer, archiveId);
        if(entryIndex != -1) {
            pathBuffer.append("part");
            BaseCanvas.appendNumber(pathBuffer, entryIndex);
        }
        pathBuffer.append('.');
        pathBuffer.append(ext != null ? ext : "");
        return pathBuffer.toString();
    }

    public String pathFor(int archiveId, int entryIndex)
    {
        return buildPath(archiveId, entryIndex, null);
    }

    /**
     * Expects one byte whose low bit picks 2- or 4-byte sizes, an unsigned 16-bit count, the
     * sizes, one flag byte per entry, and, for multi-part archives, an int length followed by that
     * many data bytes; on any failure the state is reset and false is returned.
     */
    public boolean readHeader(DataInputStream dataInputStream)
    {
        reset();
        currentPart = 0;
        boolean ok;
        try {
            // Entry sizes are stored big-endian with 2 or 4 bytes each
            int sizeBytes = 1 + (dataInputStream.read() & 1) << 1;
            char entryCount = dataInputStream.readChar();
            byte sizeData[] = new byte[sizeBytes * entryCount];
            dataInputStream.readFully(sizeData);
            sizes = new int[entryCount];
            int totalSize = 0;
            int offset = 0;
            for(int i = 0; i < entryCount; i++)
            {
                // Sizes are big-endian, so the 2-byte pair 0x01, 0x2C gives 256 + 44 = 300.
                for(int j = sizeBytes - 1; j >= 0; j--)
                    sizes[i] |= (0xff & sizeData[offset++]) << (j << 3);

                totalSize += sizes[i];
            }

            flags = new byte[entryCount];
            dataInputStream.readFully(flags);
            if(multiPart) {
                memoryData = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(memoryData);
            }
            ok = true;
        }
        catch(Exception e) {
            reset();
            ok = false;
        }
        return ok;
    }

    public void selectPart(int id)
    {
        // The bits above the lower 10 select the archive part
        int part = id >> 10;
        // Part 0 keeps whatever part is already loaded; id 2053, for example, is part 2, entry 5.
        // currentPart is set even when the header read fails, so that part is not read again until
        // another part is selected.
        if(part != 0 && part != currentPart)
        {
            reset();
            if(part > 0)
            {
                try
                {
                    ResourceLoader.touch();
                    DataInputStream dis = openPart(part);
                    if(dis != null)
                    {
                        readHeader(dis);
                        dis.close();
                    }
                    ResourceLoader.touch();
                    ResourceLoader.touch();
                }
                catch(Exception ignored) {}
                currentPart = part;
            }
        }
    }

    public DataInputStream openStream(int id)
    {
        // getBlock receives only the entry index, so its own selectPart call sees part 0 and keeps
        // the current part.
        selectPart(id);
        int index = id & 0x3ff;
        byte buffer[] = getBlock(index);
        int size = sizes[index];
        int offset = offsetOf(index);
        return ResourceLoader.wrapStream(buffer, offset, size);
    }

    public Image loadImage(int id, byte palette[])
    {
        selectPart(id);
        int index = id & 0x3ff;
        byte data[] = getBlock(index);
        int offset = offsetOf(index);
        ResourceLoader.swapSection(data, offset, palette);
        Image image = ResourceLoader.createImage(data, offset, sizes[index]);
        ResourceLoader.swapSection(data, offset, palette);
        return image;
    }

    public byte[] readData(int id)
    {
        selectPart(id);
        int index = id & 0x3ff;
        byte data[];
        ResourceLoader.touch();
        data = new byte[sizes[index]];
        // Always returns a new array of the entry's size, either copied from the in-memory block
        // or read whole from the entry's own file.
        if(inMemory)
            System.arraycopy(memoryData, offsetOf(index), data, 0, data.length);
        else
            readInto(index, data);
        return data;
    }

    public byte[] getBlock(int id)
    {
        selectPart(id);
        // In memory this is the whole part's shared block, not a copy, so callers must add
        // offsetOf; otherwise it is a new array whose data starts at 0.
        return inMemory ? memoryData : readData(id);
    }

    public int sizeOf(int id)
    {
        selectPart(id);
        return sizes[id & 0x3ff];
    }

    public int offsetOf(int id)
    {
        selectPart(id);
        id &= 0x3ff;
        int offset = 0;
        // The offset is the sum of all earlier sizes, so sizes 10, 20, 30 give entry 2 an offset
        // of 30; outside memory each entry is its own array, so the offset is 0.
        if(inMemory)
            while(--id >= 0)
                offset += sizes[id];
        return offset;
    }

    public void onReset()
    {
    }

    /**
     * Shared by every instance; -1 means no header is loaded.
     */
    public static int currentPart = -1;

    public int[] sizes;
    public byte[] flags;
    public byte[] memoryData;
    private static StringBuffer pathBuffer = new StringBuffer(8);
    public boolean inMemory;
    public boolean multiPart;
}
