/*
 * Describes one import task and converts it to and from MessagePack. The template encodes a
 * request as a seven-element array in a fixed order (inpath, informat, checksum, userId, database,
 * table, ckuniq), so fields are matched by position, not by name. main reads requests from
 * standard input with it.
 */
package com.telriza.hadoop.worker.importer;

import java.io.IOException;
import java.util.Arrays;

import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.template.AbstractTemplate;
import org.msgpack.template.Templates;
import org.msgpack.unpacker.Unpacker;

public class TaskRequest {
	public String inpath;
	public String informat;
	public byte[] checksum;
	public String userId;
	public String database;
	public String table;
	public String ckuniq;

	@Override
	public String toString() {
		// checksum is printed as a list of byte values because a byte array's own toString shows
		// no content.
		return String.format(
				"TaskRequest[inpath=%s,informat=%s,checksum=%s,userId=%s,database=%s,table=%s,ckuniq=%s]",
				inpath, informat, Arrays.toString(checksum),
				userId, database, table, ckuniq);
	}

	/**
	 * Compares all seven fields, with two nulls counting as equal; checksum is compared by
	 * content, so two requests holding separate arrays with the same bytes are equal.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof TaskRequest)) {
			return false;
		}

		TaskRequest that = (TaskRequest) o;
		if ( (this.inpath == null && that.inpath != null) ||
				(this.inpath != null && !this.inpath.equals(that.inpath)) ) {
			return false;
		}

		if ( (this.informat == null && that.informat != null) ||
				(this.informat != null && !this.informat.equals(that.informat)) ) {
			return false;
		}

		if (!Arrays.equals(this.checksum, that.checksum)) {
			return false;
		}
		
		if ( (this.userId == null && that.userId != null) ||
				(this.userId != null && !this.userId.equals(that.userId)) ) {
			return false;
		}

		if ( (this.database == null && that.database != null) ||
				(this.database != null && !this.database.equals(that.database)) ) {
			return false;
		}

		if ( (this.table == null && that.table != null) ||
				(this.table != null && !this.table.equals(that.table)) ) {
			return false;
		}

		if ( (this.ckuniq == null && that.ckuniq != null) ||
				(this.ckuniq != null && !this.ckuniq.equals(that.ckuniq)) ) {
			return false;
		}

		return true;
	}

	static class TaskRequestTemplate extends AbstractTemplate<TaskRequest> {
		/**
		 * Holds no state, so the single shared instance serves every read and write.
		 */
		static TaskRequestTemplate TMPL = new TaskRequestTemplate();

		/**
		 * A null request is written as nil only when not required; any null field throws
		 * MessageTypeException, by which point the array header and earlier fields have already
		 * gone to the packer.
		 */
		public void write(Packer pk, TaskRequest v, boolean required) throws IOException {
			if(v == null) {
				if(required) {
					throw new MessageTypeException("Attempted to write null");
				}
				pk.writeNil();
				return;
			}
			
			pk.writeArrayBegin(7);
			{
				if(v.inpath == null) throw new MessageTypeException("not nullable");
				pk.write(v.inpath);

				if(v.informat == null) throw new MessageTypeException("not nullable");
				pk.write(v.informat);

				if(v.checksum == null) throw new MessageTypeException("not nullable");
				pk.write(v.checksum);

				if(v.userId == null) throw new MessageTypeException("not nullable");
				pk.write(v.userId);

				if(v.database == null) throw new MessageTypeException("not nullable");
				pk.write(v.database);

				if(v.table == null) throw new MessageTypeException("not nullable");
				pk.write(v.table);

				if(v.ckuniq == null) throw new MessageTypeException("not nullable");
				pk.write(v.ckuniq);

			}
			pk.writeArrayEnd();
		}

		public TaskRequest read(Unpacker u, TaskRequest to, boolean required) throws IOException {
			// When not required, a nil in place of the array yields null instead of a request.
			if(!required && u.trySkipNil()) {
				return null;
			}
			u.readArrayBegin();
			// A passed-in request is filled in place and returned; otherwise a new one is made.
			if (to == null) {
				to = new TaskRequest();
			}
			{
				// Reads must follow the same order as write; swapping two of these string lines
				// would silently move values between fields of the same type.
				to.inpath = Templates.TString.read(u, null, required);
				to.informat = Templates.TString.read(u, null, required);
				to.checksum = Templates.TByteArray.read(u, null, required);
				to.userId = Templates.TString.read(u, null, required);
				to.database = Templates.TString.read(u, null, required);
				to.table = Templates.TString.read(u, null, required);
				to.ckuniq = Templates.TString.read(u, null, required);
			}
			u.readArrayEnd();
			return to;
		}
	}
}
