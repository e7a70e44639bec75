// Stand-in of the Kingdee Cosmic platform (kd.bos), written for this project from the module's call sites; not Kingdee's code.
package kd.bos.dataentity.entity;

/** Multi-language text; toString() gives the text of the current language. */
public interface ILocaleString {
}
