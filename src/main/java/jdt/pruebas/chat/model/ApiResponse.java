/*
 * Holds a numeric code and message; toString renders them as an error line.
 */
package jdt.pruebas.chat.model;

public record ApiResponse(int code, String message) {
    @Override
    public String toString() {
        return String.format("Error: cod=%d msg=%s",code , message);
    }
}
