/*
 * Carries one task's outcome and converts it to and from MessagePack as a three-element array:
 * count, size, then the error text or nil. main writes one per request, using -1 for count and
 * size together with a message when a task fails.
 */
package com.telriza.hadoop.worker.importer;

import java.io.IOException;

import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public class TaskResult {
	public long count;
	public long size;
	public String errorMessage;

	public TaskResult() {}

	public TaskResult(long count, long size, String errorMessage) {
		this.count = count;
		this.size = size;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return String.format(
				"TaskResult[count=%d,size=%d,errorMessage=%s]",
				count, size, (errorMessage == null ? "null" : errorMessage));
	}

	/**
	 * Compares count, size and the message; two null messages count as equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof TaskResult)) {
			return false;
		}

		TaskResult that = (TaskResult) o;
		if (that.count != this.count) {
			return false;
		}
		if (that.size != this.size) {
			return false;
		}
		if ( (this.errorMessage == null && that.errorMessage != null) ||
				(this.errorMessage != null && !this.errorMessage.equals(that.errorMessage)) ) {
			return false;
		}
		return true;
	}

	static class TaskResultTemplate extends AbstractTemplate<TaskResult> {
		static TaskResultTemplate TMPL = new TaskResultTemplate();

		public void write(Packer pk, TaskResult v, boolean required) throws IOException {
			if(v == null) {
				if(required) {
					throw new MessageTypeException("Attempted to write null");
				}
				pk.writeNil();
				return;
			}
			
			pk.writeArrayBegin(3);
			{
				pk.write(v.count);

				pk.write(v.size);

				// A missing error message is written as nil so the array always has three
				// elements.
				if (v.errorMessage == null) {
					pk.writeNil();
				} else {
					pk.write(v.errorMessage);
				}
			}
			pk.writeArrayEnd();
		}

		public TaskResult read(Unpacker u, TaskResult to, boolean required) throws IOException {
			if(!required && u.trySkipNil()) {
				return null;
			}
			u.readArrayBegin();
			if (to == null) {
				to = new TaskResult();
			}
			{
				to.count = Templates.TLong.read(u, null, required);

				to.size = Templates.TLong.read(u, null, required);

				// A nil third element gives a null message; anything else is read as a string.
				if (u.trySkipNil()) {
					to.errorMessage = null;
				} else {
					to.errorMessage = Templates.TString.read(u, null, required);
				}
			}
			u.readArrayEnd();
			return to;
		}
	}
}
