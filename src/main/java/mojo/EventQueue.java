package mojo;

/**
 * Binary min-heap of events on their due frame, 1-based (slot 0 unused). GameLoop.preFrameEvent
 * adds and sifts up.
 */
public final class EventQueue {
    public EventNode[] heap;
    public int size;

    /**
     * Removes and returns the earliest event if it is due at now, else null. Frames compare by
     * subtraction, as in the sift-up, so the order survives the counter wrapping.
     */
    public EventNode pollDue(int now) {
        if (this.size == 0) {
            return null;
        }
        EventNode[] heap = this.heap;
        EventNode root = heap[1];
        if (root.frame - now > 0) {
            return null;
        }
        EventNode last = heap[this.size];
        heap[this.size--] = null;
        if (this.size > 0) {
            int index = 1;
            while (true) {
                int child = index << 1;
                if (child > this.size) {
                    break;
                }
                if (child < this.size && heap[child + 1].frame - heap[child].frame < 0) {
                    child++;
                }
                if (heap[child].frame - last.frame >= 0) {
                    break;
                }
                heap[index] = heap[child];
                index = child;
            }
            heap[index] = last;
        }
        return root;
    }
}
