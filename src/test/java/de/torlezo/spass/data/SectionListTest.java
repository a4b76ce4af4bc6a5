/*
 * Builds SectionList objects from short inline texts and checks three parsing rules. Semicolons
 * inside comments do not end a line. Referenced sections become subsections instead of top-level
 * sections. updateUses renames exactly one USE name.
 */
package de.torlezo.spass.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** The parsing rules that every run rests on. */
public class SectionListTest {

	@Test
	public void semicolonInACommentDoesNotEndTheLine() {
		// Counting only semicolons outside comments gives four lines: system, signal s, signal t
		// and endsystem.
		SectionList l = new SectionList("system S;\n/* a; b */ signal s;\n// c; d\nsignal t;\nendsystem S;\n");
		assertTrue(l.getSection(Section.Type.SYSTEM, "S").getInfo(false).contains("  4 lines"));
	}

	@Test
	public void referencedSectionsBecomeSubsections() {
		SectionList l = new SectionList("system S;\nblock B referenced;\nendsystem S;\n"
				+ "block B;\nendblock B;\n"
				+ "block type BT;\nprocess P referenced;\nendblock type BT;\n"
				+ "process <<block type BT>> P;\nsignal p;\nendprocess <<block type BT>> P;\n");
		// Only S and BT stay at top level; B and P are nested as subsections.
		assertEquals(2, l.getSections().size());
		List<Section> sub = l.getSection(Section.Type.SYSTEM, "S").getSubsections();
		assertEquals("B", sub.get(0).getName());
		sub = l.getSection(Section.Type.BLOCKTYPE, "BT").getSubsections();
		// A process written with <<block type BT>> gets the type PBT.
		assertEquals(Section.Type.PBT, sub.get(0).getType());
		assertEquals("P", sub.get(0).getName());
	}

	@Test
	public void updateUsesRewritesTheUseLineOfTheName() {
		// Pkg10 starts with Pkg1, so the rename must match the whole name and leave Pkg10 alone.
		SectionList l = new SectionList("USE Pkg10;\nUSE Pkg1;\npackage P;\nendpackage P;\n");
		l.updateUses("Pkg1", "X");
		Section p = l.getSection(Section.Type.PACKAGE, "P");
		assertEquals(new HashSet<String>(Arrays.asList("Pkg10", "X")), p.getUsesSet());
		assertTrue(p.toString(), p.toString().startsWith("USE Pkg10;\nUSE X;\npackage P;"));
	}
}
