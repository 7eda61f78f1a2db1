package mojo;

public final class HeaderAssetFile extends AssetFile {
    /**
     * Consumes five bytes after the base metadata so the stream stays aligned for the next field.
     */
    @Override
    public void readMetadata(BitStreamReader bitStreamReader, String s) {
        super.readMetadata(bitStreamReader, s);
        // remaining header fields are read and skipped
        bitStreamReader.readShort();
        bitStreamReader.readShort();
        bitStreamReader.readByte();
    }
}
