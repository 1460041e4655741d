package com.talbemex.dms.imported.audioflow;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Streaming audio separator. The audio source holds a producer that can enqueue audio blocks and a consumer that can
 * dequeue them. Allows consumers and producer to run in separate threads.
 *
 */
public class AudioFlow
{
	/**
	 * Buffers circulate between ready and waiting; the total stays numBuffers only while every
	 * buffer taken is handed back.
	 */
	public Producer										producer;
	public LinkedBlockingQueue<AudioBufferBase>		ready;			// Empty
																		// buffers
	// ready for the producer
	public Consumer										consumer;
	public int											numBuffers;
	public LinkedBlockingQueue<AudioBufferBase>		waiting;			// Buffers
																			// waiting
																			// to be
																			// consumed

	public AudioFlow(final int inNumBuffers, final AudioBufferFactory bufferFactory)
	{
		producer = new Producer();
		consumer = new Consumer();
		numBuffers = inNumBuffers;
		// All buffers are allocated up front; the flow never creates more later.
		ready = new LinkedBlockingQueue<AudioBufferBase>();		// Producer side of flow, so
																// buffers are empty
		for (int i = 0; i < numBuffers; i++)
		{
			ready.add(bufferFactory.newInstance());
		}
		waiting = new LinkedBlockingQueue<AudioBufferBase>();		// Consumer not started yet,
																	// so no
																	// buffers
		// yet
	}

	public void flush()
	{
		// Drops pending audio by recycling waiting buffers; buffers currently held by the producer
		// or consumer are not touched.
		waiting.drainTo(ready);									// Move all waiting buffers to
																// ready queue
	}

	public Consumer getConsumerInterface()
	{
		return consumer;
	}

	public int getNumBuffers()
	{
		return numBuffers;
	}

	public int getNumReadyBuffers()
	{
		return ready.size();
	}

	public int getNumWaitingBuffers()
	{
		return waiting.size();
	}

	public Producer getProducerInterface()
	{
		return producer;
	}

	public class Consumer
	{
		public AudioBufferBase dequeueBuffer() throws InterruptedException
		{
			// Will block until an audio buffer is available;
			// Result should have at least one chunk of data in it but might not
			return waiting.take();
		}

		public AudioBufferBase peek() throws InterruptedException
		{
			// Does not block: returns null when nothing is waiting and leaves the buffer queued.
			return waiting.peek();
		}

		public void returnBuffer(final AudioBufferBase buf)
		{
			// Every dequeued buffer must come back here, or the producer eventually gets null from
			// getBuffer.
			ready.add(buf);
		}
	}

	public class Producer
	{
		public AudioBufferBase getBuffer()
		{
			// Non-blocking: returns null when every buffer is in use, so callers must handle null.
			return ready.poll();						// May be null if no buffers left
		}

		public void putBuffer(final AudioBufferBase buf)
		{
			// The queue is unbounded, so this never blocks; the consumer may block in
			// dequeueBuffer on another thread.
			waiting.add(buf);
		}
	}
}
