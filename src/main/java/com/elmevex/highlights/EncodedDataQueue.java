package com.elmevex.highlights;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores encoded samples as records in a doubly linked list of fixed-size byte nodes. Record
 * layout, big-endian: total size (4), offset (4), size (4), presentationTimeUs (8), flags (4),
 * payload (N), total size again (4). Total size is N + 28, so a 100-byte payload gives a 128-byte
 * record.
 */
public class EncodedDataQueue {

    /**
     * offset + size + presentationTimeUs + flags = 4 + 4 + 8 + 4.
     */
    private static final int BUFFER_INFO_BYTES = 20;
    /**
     * Everything in a record except the payload: the two size ints plus BUFFER_INFO_BYTES.
     */
    private static final int INFO_BYTES = 28;

    /**
     * While above zero, clearOldData() drops nothing, so data builds up past maxDuration until
     * every lock is released.
     */
    private AtomicInteger modificationLocksCount = new AtomicInteger();

    private final int nodeDataSize;

    private final double maxDuration;

    /**
     * Released nodes are kept here and reused by obtainNode() to avoid reallocating byte arrays.
     */
    private Stack<Node> pool;

    private Node firstNode;
    private Node lastNode;

    private int totalDataSize;

    private DataReader reusableClearDataReader;

    public EncodedDataQueue(int nodeDataSize, double maxDuration){

        this.nodeDataSize = nodeDataSize;
        this.maxDuration = maxDuration;

        pool = new Stack<>();

        // Reused by clearOldData(), which resets it before each use.
        reusableClearDataReader = new DataReader();
    }

    public int getTotalDataSize(){
        return totalDataSize;
    }

    /**
     * The write order here must match the read order in clearOldData() and DataIterator.next().
     */
    public void addData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo){

        synchronized (this) {
            int byteBufferSize = data.remaining();

            addInt(byteBufferSize + INFO_BYTES);

            addInt(bufferInfo.offset);
            addInt(bufferInfo.size);
            addLong(bufferInfo.presentationTimeUs);
            addInt(bufferInfo.flags);

            addByteBuffer(data);

            // The trailing copy lets readers step from a record's end back to its start.
            addInt(byteBufferSize + INFO_BYTES);
        }

        // Drop data older than maxDuration, unless modifications are locked.
        clearOldData();
    }

    public void lockModifications(){
        modificationLocksCount.getAndIncrement();
    }

    /**
     * Each call must pair with an earlier lockModifications(); a surplus call throws.
     */
    public void unlockModifications(){

        int newLocksValue = modificationLocksCount.decrementAndGet();
        if(newLocksValue < 0){
            throw new IllegalStateException("Unbalanced call to unlockModifications()");
        }
    }

    /**
     * Requires a held lock so clearOldData() cannot release nodes the iterator is still walking.
     */
    public DataIterator createIterator(double durationSec){
        synchronized (this) {
            if (modificationLocksCount.get() == 0) {
                throw new IllegalStateException("Need to lock for modifications. Use lockModifications()");
            }

            return new DataIterator(this, durationSec);
        }
    }

    public void clear(boolean deepClear){
        synchronized (this) {
            if (modificationLocksCount.get() == 0) {
                throw new IllegalStateException("Need to lock for modifications. Use lockModifications()");
            }

            if (deepClear) {
                // Drop the pooled nodes as well.
                pool.clear();

            } else {
                // Put all nodes between first and last back into the pool.
                Node node = firstNode;
                if (node != null) {
                    while (node != null) {
                        // releaseNode() does not reset the node, so node.next is still valid on
                        // the next line; obtainNode() resets it later.
                        releaseNode(node);
                        node = node.next;
                    }
                }
            }

            firstNode = null;
            lastNode = null;

            totalDataSize = 0;
        }
    }

    private void addInt(int val){

        // If there is no last node - we are (re)starting.
        // Obtain a node and point first and last to it.
        if(lastNode == null){
            lastNode = obtainNode();
            lastNode.indexStart = 0;
            lastNode.indexEnd = 0;
            firstNode = lastNode;
        }

        int shiftCount = 3;
        int mask = 0xff000000;

        for(int i=shiftCount; i>=0; --i){

            // The arithmetic shift of a negative mask drags copies of the sign bit along, but the
            // byte cast keeps only the low 8 bits, which are the wanted byte.
            int shifted = (val & mask) >> (i * 8);

            // If no free space - request new node.
            if(!lastNode.hasFreeSpace()){
                Node node = obtainNode();
                node.indexStart = 0;
                node.indexEnd = 0;

                node.previous = lastNode;
                lastNode.next = node;
                lastNode = node;
            }

            // Add value.
            lastNode.data[lastNode.indexEnd] = (byte) shifted;
            ++lastNode.indexEnd;

            mask >>= 8;
        }

        totalDataSize += 4;
    }

    private void addLong(long val){

        // If there is no last node - we are (re)starting.
        // Obtain a node and point first and last to it.
        if(lastNode == null){
            lastNode = obtainNode();
            lastNode.indexStart = 0;
            lastNode.indexEnd = 0;
            firstNode = lastNode;
        }

        int shiftCount = 7;
        long mask = 0xff00000000000000l;

        for(int i=shiftCount; i>=0; --i){

            // Same as addInt: the mask widens with sign bits after each shift, and the byte cast
            // discards them.
            long shifted = (val & mask) >> (i * 8);

            // If no free space - request new node.
            if(!lastNode.hasFreeSpace()){
                Node node = obtainNode();
                node.indexStart = 0;
                node.indexEnd = 0;

                node.previous = lastNode;
                lastNode.next = node;
                lastNode = node;
            }

            // Add value.
            lastNode.data[lastNode.indexEnd] = (byte) shifted;
            ++lastNode.indexEnd;

            mask >>= 8;
        }

        totalDataSize += 8;
    }

    private void addByteBuffer(ByteBuffer byteBuffer){

        // If there is no last node - we are (re)starting.
        // Obtain a node and point first and last to it.
        if(lastNode == null){
            lastNode = obtainNode();
            lastNode.indexStart = 0;
            lastNode.indexEnd = 0;
            firstNode = lastNode;
        }

        // Remember buffer position since byteBuffer.get() changes it.
        // This will be used to reset the position at the end of this method.
        int bufferPosition = byteBuffer.position();

        // Fill nodes with byteBuffer data until no data remains.
        while(byteBuffer.remaining() > 0){

            // If no free space - request new node.
            if(!lastNode.hasFreeSpace()){
                Node node = obtainNode();
                node.indexStart = 0;
                node.indexEnd = 0;

                node.previous = lastNode;
                lastNode.next = node;
                lastNode = node;
            }

            // Find the space that is free for writing, or free bytes count.
            int currNodeDataStart = lastNode.indexEnd;
            int currNodeFreeSpaceCount = lastNode.data.length - currNodeDataStart;
            int currNodeBytesToWriteCount = Math.min(byteBuffer.remaining(), currNodeFreeSpaceCount);

            // Read bytes from byteBuffer to the current node.
            byteBuffer.get(lastNode.data, currNodeDataStart, currNodeBytesToWriteCount);

            lastNode.indexEnd = currNodeDataStart + currNodeBytesToWriteCount;
        }

        // Reset the byteBuffer position.
        ((Buffer) byteBuffer).position(bufferPosition);

        // The bytes copied above: those from position to limit.
        totalDataSize += byteBuffer.remaining();
    }

    private Node obtainNode(){

        Node ret;

        // If there is a node in the stack, use it.
        // Else, instantiate a new one.
        if(!pool.isEmpty()){
            // reset() clears stale next/previous links left by releaseNode(); callers then set
            // both indices to 0.
            ret = pool.pop().reset();

        } else {
            ret = new Node(nodeDataSize);
        }

        return ret;
    }

    /**
     * The node keeps its links here; clear() and clearOldData() rely on this to step to node.next
     * after releasing.
     */
    private void releaseNode(Node node){
        pool.push(node);
    }

    private void clearOldData(){

        synchronized (this) {
            // Nothing is removed while an iterator may be reading the data.
            if (firstNode == null || modificationLocksCount.get() > 0) {
                return;
            }

            reusableClearDataReader.reset(firstNode, lastNode);
            DataReader reader = reusableClearDataReader;

            reader.resetEnd();

            // Get the last PTS.
            reader.skipBackward(4); // Skip the trailing sample size, stored for backward reading.
            // From the end of a record, total - 12 backward lands on presentationTimeUs. Example:
            // a 128-byte record ending at 1000 starts at 872, and 1000 - 116 = 884 = 872 + 12.
            reader.skipBackward(reader.readInt() - 12); // Skip until BufferInfo.presentationTimeUs
            long lastPTS = reader.readLong();
            reader.skipBackward(BUFFER_INFO_BYTES);

            // Samples with a PTS below this limit are older than maxDuration.
            long limitPTS = lastPTS - (long) (maxDuration * 1000 * 1000); // from sec to microsec.

            // Iterate the data from the beginning and drop samples
            // until the first one within maxDuration.
            reader.resetBegin();
            // With maxDuration 5.0 and lastPTS 12,000,000, limitPTS is 7,000,000, and leading
            // samples with a PTS below that are released.
            while(reader.hasNextData()){

                // Total sample size.
                int currSampleSize = reader.readInt();

                // Skip BufferInfo.offset and BufferInfo.size.
                reader.skipForward(8);

                // Read pts value.
                long pts = reader.readLong();

                // Skip flags, all sample data and total sample size
                // (for backward reading).
                reader.skipForward(currSampleSize - 12 - 8);

                // The newest sample has pts == lastPTS >= limitPTS when maxDuration >= 0, so at
                // least one record always survives.
                if(pts >= limitPTS){
                    break;
                }

                // Pop old Nodes.
                // Set new start Node and index.
                while (firstNode != reader.getCurrNode()) {

                    // Only nodes entirely before the reader's position are released; the reader's
                    // current node still holds live data.
                    releaseNode(firstNode);

                    firstNode = firstNode.next;
                }

                firstNode.previous = null;
                // This can equal data.length when a record ends exactly at a node boundary; the
                // readers then move to the next node before reading.
                firstNode.indexStart = reader.getCurrIndex();

                totalDataSize -= currSampleSize;
            }
        }
    }

    /**
     * Every node except lastNode is full, because a new node is appended only when the current one
     * has no free space. Backward skips rely on this by treating data.length as a previous node's
     * end.
     */
    private static class Node {

        static final int INDEX_NOT_SET = -1;

        Node previous;
        Node next;

        byte[] data;

        // First readable index in the node.
        int indexStart;

        // Indicates where we will write next time.
        int indexEnd;

        Node(int size){
            data = new byte[size];
            reset();
        }

        Node reset(){
            indexStart = INDEX_NOT_SET;
            indexEnd = INDEX_NOT_SET;

            next = null;
            previous = null;

            return this;
        }

        boolean hasFreeSpace(){
            return indexEnd < data.length;
        }
    }

    private static class DataReader {

        private Node firstNode;
        private Node markedNode;
        private Node lastNode;
        private int indexStart;
        private int indexEnd;

        private Node currNode;
        private int currIndex;

        private int markedIndex;

        private DataReader(){

        }

        private DataReader(Node firstNode, Node lastNode){

            reset(firstNode, lastNode);
        }

        /**
         * Copies the end index, so a reader sees only the data present at this moment, even if
         * addData() appends more later.
         */
        private void reset(Node firstNode, Node lastNode){
            this.firstNode = firstNode;
            indexStart = firstNode.indexStart;

            this.lastNode = lastNode;
            indexEnd = lastNode.indexEnd;
        }

        private void resetBegin(){
            currNode = firstNode;
            currIndex = indexStart;
        }

        private void resetEnd(){
            currNode = lastNode;
            currIndex = indexEnd;
        }

        private void resetMark(){
            currNode = markedNode;
            currIndex = markedIndex;
        }

        private void mark(){
            markedNode = currNode;
            markedIndex = currIndex;
        }

        private Node getCurrNode(){
            return currNode;
        }

        private int getCurrIndex(){
            return currIndex;
        }

        /**
         * Big-endian, matching addInt(). Moves to the next node lazily, so currIndex may rest at
         * data.length between calls.
         */
        private int readInt(){

            int target = 0;

            for(int i=0; i<4; ++i){

                if(currIndex == currNode.data.length){
                    currNode = currNode.next;
                    currIndex = 0;
                }

                // The 0xff mask stops a negative byte from sign-extending over bits already
                // assembled.
                target = target << 8 | (currNode.data[currIndex] & 0xff);
                ++currIndex;
            }

            return target;
        }

        private long readLong(){

            long target = 0;

            for(int i=0; i<8; ++i){

                if(currIndex == currNode.data.length){
                    currNode = currNode.next;
                    currIndex = 0;
                }

                target = target << 8 | (currNode.data[currIndex] & 0xff);
                ++currIndex;
            }

            return target;
        }

        /**
         * target must hold at least size bytes; DataIterator sizes its buffer for the largest
         * payload in its range.
         */
        private void readByteBuffer(ByteBuffer target, int size){
            if(size < 0){
                throw new IllegalArgumentException("Invalid length: " + size);
            }

            ((Buffer) target).clear();

            int remainingBytes = size;
            int currNodeRemainingBytes;

            while(true){
                currNodeRemainingBytes = currNode.data.length - currIndex;

                if(currNodeRemainingBytes >= remainingBytes){
                    target.put(currNode.data, currIndex, remainingBytes);

                    currIndex += remainingBytes;

                    return;

                } else {
                    target.put(currNode.data, currIndex, currNodeRemainingBytes);

                    currNode = currNode.next;
                    currIndex = 0;

                    remainingBytes -= currNodeRemainingBytes;
                }
            }
        }

        private void skipForward(int bytesCount){
            if(bytesCount < 0){
                throw new IllegalArgumentException("Negative skips are not supported");
            }

            int remainingBytes = bytesCount;
            int currNodeRemainingBytes;

            while(true){
                currNodeRemainingBytes = currNode.data.length - currIndex;

                // If the current node can "eat" all remaining bytes -
                // advance within the current node and return.
                if(currNodeRemainingBytes >= remainingBytes){
                    currIndex += remainingBytes;

                    return;

                } else {
                    // Go to the beginning of the next Node.
                    currNode = currNode.next;
                    currIndex = 0;

                    remainingBytes -= currNodeRemainingBytes;
                }
            }
        }

        private void skipBackward(int bytesCount){
            if(bytesCount < 0){
                throw new IllegalArgumentException("Negative skips are not supported");
            }

            int remainingBytes = bytesCount;
            int currNodeRemainingBytes;

            while(true){
                currNodeRemainingBytes = currIndex;

                if(currIndex >= remainingBytes){
                    currIndex -= remainingBytes;

                    return;

                } else {
                    // At index 0, moves to the end of the full previous node.
                    currNode = currNode.previous;
                    currIndex = currNode.data.length;

                    remainingBytes -= currNodeRemainingBytes;
                }
            }
        }

        private boolean hasNextData(){
            return currNode != lastNode || currIndex < indexEnd;
        }

        private boolean hasPreviousData(){
            // When the first record begins at a node boundary, its start is index 0 of the next node.
            if(indexStart == firstNode.data.length && currNode == firstNode.next && currIndex == 0){
                return false;
            }
            return currNode != firstNode || currIndex > indexStart;
        }
    }

    public static class DataIterator {

        private DataReader dataReader;

        public long getEndPTS() {
            return endPTS;
        }

        private long endPTS;

        /**
         * Positions the reader at the first sample to return. With no data the reader and holder
         * stay null and hasNext() is false.
         */
        private DataIterator(EncodedDataQueue edq, double durationLimitSec){

            // If firstNode is null, no data has been added.
            dataReader = edq.firstNode != null ? new DataReader(edq.firstNode, edq.lastNode) : null;
            // Walk backwards from the end to find the sample
            // where the iteration should begin.
            if(dataReader != null) {
                dataReader.resetEnd();
                // Skip total sample data size - stored for backward reading.
                dataReader.skipBackward(4); // Skip in backward direction.
                dataReader.skipBackward(dataReader.readInt() - 12); // Skip until BufferInfo.presentationTimeUs.

                this.endPTS = dataReader.readLong();
                dataReader.skipBackward(BUFFER_INFO_BYTES);
                // The newest sample is already a candidate, so a queue with one sample starts
                // there.
                while (dataReader.hasPreviousData()) {

                    // Skip total sample data size - stored for backward reading.
                    dataReader.skipBackward(4); // Skip in backward direction.
                    dataReader.skipBackward(dataReader.readInt() - 12); // Skip until BufferInfo.presentationTimeUs.
                    long pts = dataReader.readLong();
                    Log.e("PTS", "" + pts);
                    dataReader.skipBackward(BUFFER_INFO_BYTES);

                    // With endPTS 10,000,000 and durationLimitSec 3, the walk stops at the first
                    // earlier sample with pts <= 7,000,000, and that sample is included.
                    if (endPTS - pts >= (long) (durationLimitSec * 1000 * 1000)) { // from sec to microsec.
                        break;
                    }

                }
                dataReader.mark();
            }
            if(dataReader == null) {
                return;
            }
            // Scans only the samples the iterator will return to size the reusable buffer.
            int maxBufferSize = 0;
            while(dataReader.hasNextData())
            {
                // Total sample size.
                int totalSize = dataReader.readInt();
                int dataSize = totalSize - INFO_BYTES;

                if(dataSize > maxBufferSize) {
                    maxBufferSize = dataSize;
                }

                // Skip BufferInfo, all sample data and the trailing total sample size.
                int skipCount = totalSize - 4;
                dataReader.skipForward(skipCount);
            }
            // Rounds up to a power of two: a largest payload of 1000 gives 1024.
            int powerOfTwoSize = (int) Math.pow(2, Math.ceil(Math.log(maxBufferSize)/Math.log(2)));
            Log.d("MAX Size: ", "" + powerOfTwoSize);
            dataHolder = new DataHolder();
            dataHolder.data = ByteBuffer.allocateDirect(powerOfTwoSize);
            dataHolder.bufferInfo = new MediaCodec.BufferInfo();

            dataReader.resetMark();
        }

        public boolean hasNext(){
            return dataReader != null && dataReader.hasNextData();
        }

        /**
         * Always returns the same DataHolder, and each call overwrites the previous contents.
         */
        public DataHolder next(){
            if(!hasNext()) {
                throw new RuntimeException("No next");
            }
            int bufferSize = dataReader.readInt() - INFO_BYTES;

            dataHolder.bufferInfo.offset = dataReader.readInt();
            dataHolder.bufferInfo.size = dataReader.readInt();
            dataHolder.bufferInfo.presentationTimeUs = dataReader.readLong();
            dataHolder.bufferInfo.flags = dataReader.readInt();

            // Pass target to dataReader so it fills target.data with values.
            dataReader.readByteBuffer(dataHolder.data, bufferSize);
            ((Buffer) dataHolder.data).position(bufferSize);
            ((Buffer) dataHolder.data).flip();
            // Skips the trailing total size so the cursor rests at the next record's start.
            dataReader.skipForward(4);
            return dataHolder;

        }

        private DataHolder dataHolder;

        public static class DataHolder {
            public ByteBuffer data;
            public MediaCodec.BufferInfo bufferInfo;
        }
    }
}
