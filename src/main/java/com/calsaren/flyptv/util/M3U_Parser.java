package com.calsaren.flyptv.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an M3U/M3U8 playlist into channels. Each #EXTINF entry gives the title after its first
 * comma outside the quoted attributes, the group from group-title="..." or a following #EXTGRP:
 * line, and the address from the next line that is neither blank nor a comment.
 */
public class M3U_Parser {
	static Pattern groupTitle = Pattern.compile("group-title=\"([^\"]*)\"");
	static Pattern beforeTitle = Pattern.compile("^(?:[^\",]|\"[^\"]*\")*,");

	public M3U_Parser() {
	}

	/**
	 * Answers the number of channels added to ad, or -1 when the file can't be read or has no
	 * #EXTM3U header as its first non-blank line. prependchannls puts them at the head of the list
	 * in the file's order, otherwise they go at the end.
	 */
	public int parseFile(String fileName, ChannelsEditAdapter ad, boolean prependchannls) {
		ArrayList<Channel> chans = new ArrayList<Channel>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
			try {
				boolean header = false;
				Channel chan = null;
				String line;
				while ((line = br.readLine()) != null) {
					line = line.replace("\uFEFF", "").trim();
					if (line.equals(""))
						continue;
					if (!header) {
						if (!line.startsWith("#EXTM3U"))
							return -1;
						header = true;
					} else if (line.startsWith("#EXTINF")) {
						chan = new Channel();
						Matcher t = beforeTitle.matcher(line);
						if (t.find())
							chan.title = line.substring(t.end()).trim();
						Matcher m = groupTitle.matcher(line);
						if (m.find())
							chan.grup = m.group(1).trim();
					} else if (line.startsWith("#EXTGRP:")) {
						if (chan != null && chan.grup.equals(""))
							chan.grup = line.substring(8).trim();
					} else if (!line.startsWith("#")) {
						// An address without an #EXTINF entry before it is skipped.
						if (chan != null) {
							chan.addr = line;
							chans.add(chan);
							chan = null;
						}
					}
				}
				if (!header)
					return -1;
			} finally {
				br.close();
			}
		} catch (IOException e) {
			return -1;
		}
		for (int i = 0; i < chans.size(); i++) {
			if (prependchannls)
				ad.insertItem(chans.get(i), i);
			else
				ad.addItem(chans.get(i));
		}
		return chans.size();
	}
}
