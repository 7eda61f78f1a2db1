package app.game;

// A Datum that owns a child TransformSprite and releases it with itself.
public class ChildHolder extends mojo.Datum {
    public byte kind;
    public TransformSprite child;
    @Override public void readDatum(mojo.BitStreamReader r) {
        // The child is read inline rather than as a reference, so this holder owns it. kind is not
        // read here.
        child = (TransformSprite) r.readDatum();  
    }
    @Override public final void release() {
    	if (child != null) {
        	// The child is released before the holder itself.
        	child.release();
        }
    	super.release();
    }
}
