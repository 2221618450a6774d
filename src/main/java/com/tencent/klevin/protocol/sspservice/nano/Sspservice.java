/*
 * Hand-written protobuf-nano messages. Each class pairs writeTo with computeSerializedSize, which
 * must count exactly the bytes writeTo writes. Each also has a mergeFrom loop that reads tags
 * until the input ends. Scalars and strings follow proto3 rules: zero and empty values are never
 * written, and they read back as the field defaults. An AdRequest is serialised and sent out. An
 * AdResponse parses into Ads, each holding an Adm and a Tracking, and an Ad crosses to other
 * screens as its own bytes inside a Parcel. Codec handles the runs of consecutive string fields.
 */
package com.tencent.klevin.protocol.sspservice.nano;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * The messages the library and its ad server exchange, on protobuf-nano's wire format.
 * <pre>
 * message Position   { int64 pos_id = 1; int32 ad_count = 2; }
 * message AdRequest  { string request_id = 1; string app_id = 2; Position position = 3; string sdk_version = 4; }
 * message AdResponse { int32 code = 1; string msg = 2; repeated Ad ads = 3; }
 * message Ad         { Adm adm = 1; Tracking tracking = 2; }
 * message Adm        { int64 template = 1; string landing_page = 2; ... string endcard_template_url = 15; }
 * message Tracking   { repeated string imp_track_urls = 1; ... repeated string install_track_urls = 8; }
 * </pre>
 */
public interface Sspservice {

    /**
     * Zero values are skipped on write, so a posId of 0 and an absent posId read back the same.
     */
    final class Position extends MessageNano {
        public long posId;
        public int adCount;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (posId != 0L) output.writeInt64(1, posId);
            if (adCount != 0) output.writeInt32(2, adCount);
        }

        @Override
        protected int computeSerializedSize() {
            // This size must match writeTo field for field. MessageNano sizes the output buffer
            // from it, so any mismatch breaks toByteArray.
            return (posId != 0L ? CodedOutputByteBufferNano.computeInt64Size(1, posId) : 0)
                    + (adCount != 0 ? CodedOutputByteBufferNano.computeInt32Size(2, adCount) : 0);
        }

        @Override
        public Position mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                // readTag returns 0 at the end of input. A tag is the field number shifted left by
                // 3, OR'd with the wire type. So 8 is field 1 as a varint and 16 is field 2 as a
                // varint. parseUnknownField skips any other field and returns false only on an
                // end-group tag, which ends this message.
                if (tag == 8) posId = input.readInt64();
                else if (tag == 16) adCount = input.readInt32();
                else if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    final class AdRequest extends MessageNano {
        public String requestId = "";
        public String appId = "";
        public Position position;
        public String sdkVersion = "";

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Fields go out in number order 1, 2, 3, 4: requestId and appId as fields 1 and 2,
            // then position, then sdkVersion.
            Codec.writeStrings(output, 1, requestId, appId);
            if (position != null) output.writeMessage(3, position);
            Codec.writeStrings(output, 4, sdkVersion);
        }

        @Override
        protected int computeSerializedSize() {
            return Codec.stringsSize(1, requestId, appId) + Codec.stringsSize(4, sdkVersion)
                    + (position != null ? CodedOutputByteBufferNano.computeMessageSize(3, position) : 0);
        }

        @Override
        public AdRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                // Tags 10, 18 and 34 are length-delimited fields 1, 2 and 4. Tag 26 is field 3:
                // each occurrence creates a new Position, so a second one replaces the first.
                if (tag == 10) requestId = input.readString();
                else if (tag == 18) appId = input.readString();
                else if (tag == 26) input.readMessage(position = new Position());
                else if (tag == 34) sdkVersion = input.readString();
                else if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    final class AdResponse extends MessageNano {
        public int code;
        public String msg = "";
        /**
         * ads starts as an empty array and is only ever swapped for a longer one, so it is never
         * null. The loops below need no null check.
         */
        public Ad[] ads = new Ad[0];

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (code != 0) output.writeInt32(1, code);
            Codec.writeStrings(output, 2, msg);
            // Each ad is written as its own field-3 entry, in array order.
            for (Ad ad : ads) output.writeMessage(3, ad);
        }

        @Override
        protected int computeSerializedSize() {
            int size = (code != 0 ? CodedOutputByteBufferNano.computeInt32Size(1, code) : 0) + Codec.stringsSize(2, msg);
            for (Ad ad : ads) size += CodedOutputByteBufferNano.computeMessageSize(3, ad);
            return size;
        }

        @Override
        public AdResponse mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                if (tag == 8) code = input.readInt32();
                else if (tag == 18) msg = input.readString();
                else if (tag == 26) {
                    Ad ad = new Ad();
                    input.readMessage(ad);
                    // Each parsed ad grows the array by one copy. Three ads on the wire give
                    // lengths 1, 2, 3, and wire order is kept.
                    ads = Arrays.copyOf(ads, ads.length + 1);
                    ads[ads.length - 1] = ad;
                } else if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    /**
     * One ad. It travels to the ad screens inside AdInfo, as its own wire bytes in the Parcel.
     */
    final class Ad extends MessageNano implements Parcelable {
        public Adm adm;
        public Tracking tracking;

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (adm != null) output.writeMessage(1, adm);
            if (tracking != null) output.writeMessage(2, tracking);
        }

        @Override
        protected int computeSerializedSize() {
            return (adm != null ? CodedOutputByteBufferNano.computeMessageSize(1, adm) : 0)
                    + (tracking != null ? CodedOutputByteBufferNano.computeMessageSize(2, tracking) : 0);
        }

        @Override
        public Ad mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                if (tag == 10) input.readMessage(adm = new Adm());
                else if (tag == 18) input.readMessage(tracking = new Tracking());
                else if (!WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel carries only the wire bytes, built through computeSerializedSize and
            // writeTo. Any Adm or Tracking field that writeTo leaves out is lost on the receiving
            // screen.
            dest.writeByteArray(MessageNano.toByteArray(this));
        }

        public static final Creator<Ad> CREATOR = new Creator<Ad>() {
            @Override
            public Ad createFromParcel(Parcel in) {
                try {
                    // Bytes that fail to parse throw IllegalStateException, so the Parcel read
                    // fails rather than yielding a partial ad.
                    return MessageNano.mergeFrom(new Ad(), in.createByteArray());
                } catch (InvalidProtocolBufferNanoException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public Ad[] newArray(int size) {
                return new Ad[size];
            }
        };
    }

    /**
     * The ad's markup: its template, app details and the creative JSON (fields 2 to 15 are strings).
     */
    final class Adm extends MessageNano {
        /**
         * template 0 is not written and reads back as 0.
         */
        public long template;
        public String landingPage = "";
        public String downloadUrl = "";
        public String apkMd5 = "";
        public String appName = "";
        public String packageName = "";
        public String appIconUrl = "";
        public String developer = "";
        public String permissionDescUrl = "";
        public String privacyPolicyUrl = "";
        public String appVersion = "";
        public String appUpdateTime = "";
        public String creativeContent = "";
        public String webTemplateUrl = "";
        public String endcardTemplateUrl = "";

        /**
         * The order must follow field numbers 2 to 15, because index i is written as field 2 + i.
         * For example, creativeContent at index 11 goes out as field 13. Adding a field means
         * changing both this array and the switch in mergeFrom.
         */
        private String[] strings() {
            return new String[]{landingPage, downloadUrl, apkMd5, appName, packageName, appIconUrl, developer,
                    permissionDescUrl, privacyPolicyUrl, appVersion, appUpdateTime, creativeContent,
                    webTemplateUrl, endcardTemplateUrl};
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (template != 0L) output.writeInt64(1, template);
            Codec.writeStrings(output, 2, strings());
        }

        @Override
        protected int computeSerializedSize() {
            return (template != 0L ? CodedOutputByteBufferNano.computeInt64Size(1, template) : 0)
                    + Codec.stringsSize(2, strings());
        }

        @Override
        public Adm mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                // The low three bits of a tag, tag & 7, hold the wire type, and 2 means
                // length-delimited.
                int field = WireFormatNano.getTagFieldNumber(tag);
                if (tag == 8) {
                    template = input.readInt64();
                } else if (field >= 2 && field <= 15 && (tag & 7) == 2) {
                    // Only a length-delimited field numbered 2 to 15 is read as a string. For
                    // example, tag 106 (field 13, wire type 2) sets creativeContent. The same
                    // field number with another wire type falls through to parseUnknownField and
                    // is skipped.
                    String value = input.readString();
                    switch (field) {
                        case 2: landingPage = value; break;
                        case 3: downloadUrl = value; break;
                        case 4: apkMd5 = value; break;
                        case 5: appName = value; break;
                        case 6: packageName = value; break;
                        case 7: appIconUrl = value; break;
                        case 8: developer = value; break;
                        case 9: permissionDescUrl = value; break;
                        case 10: privacyPolicyUrl = value; break;
                        case 11: appVersion = value; break;
                        case 12: appUpdateTime = value; break;
                        case 13: creativeContent = value; break;
                        case 14: webTemplateUrl = value; break;
                        // Field 15 is the only number left in the range, so default covers
                        // endcardTemplateUrl.
                        default: endcardTemplateUrl = value; break;
                    }
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }

    /**
     * Third-party tracking URLs per event (fields 1 to 8, repeated strings).
     */
    final class Tracking extends MessageNano {
        /**
         * Every list starts as the shared empty array and is never null. mergeFrom replaces an
         * array and never changes one in place.
         */
        public String[] impTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;
        public String[] clickTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;
        public String[] closeTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;
        public String[] playTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;
        public String[] interactAdTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;
        public String[] impEndTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;
        public String[] downloadTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;
        public String[] installTrackUrls = WireFormatNano.EMPTY_STRING_ARRAY;

        /**
         * Index i holds the list for field i + 1. Each call builds a new outer array from the
         * current references, so storing into it changes no field.
         */
        private String[][] lists() {
            return new String[][]{impTrackUrls, clickTrackUrls, closeTrackUrls, playTrackUrls,
                    interactAdTrackUrls, impEndTrackUrls, downloadTrackUrls, installTrackUrls};
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            String[][] lists = lists();
            for (int i = 0; i < lists.length; i++) {
                // Every URL is written, including empty ones, unlike the Codec strings. Order
                // within each list is kept.
                for (String url : lists[i]) output.writeString(i + 1, url);
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            String[][] lists = lists();
            for (int i = 0; i < lists.length; i++) {
                for (String url : lists[i]) size += CodedOutputByteBufferNano.computeStringSize(i + 1, url);
            }
            return size;
        }

        @Override
        public Tracking mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                int field = WireFormatNano.getTagFieldNumber(tag);
                // Anything outside fields 1 to 8, or not length-delimited, is skipped as unknown.
                if (field < 1 || field > 8 || (tag & 7) != 2) {
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    continue;
                }
                // The chosen list is copied one element longer and the new URL is appended. For
                // example, a second tag 18 makes clickTrackUrls length 2. The copy is a new array,
                // so the switch must store it back into the field.
                String[] list = lists()[field - 1];
                list = Arrays.copyOf(list, list.length + 1);
                list[list.length - 1] = input.readString();
                switch (field) {
                    case 1: impTrackUrls = list; break;
                    case 2: clickTrackUrls = list; break;
                    case 3: closeTrackUrls = list; break;
                    case 4: playTrackUrls = list; break;
                    case 5: interactAdTrackUrls = list; break;
                    case 6: impEndTrackUrls = list; break;
                    case 7: downloadTrackUrls = list; break;
                    default: installTrackUrls = list; break;
                }
            }
        }
    }

    /**
     * Proto3 strings: consecutive fields from the first number, an empty value is not written.
     */
    final class Codec {
        /**
         * Value i is written as field firstField + i, and empty values are skipped. No value may
         * be null, since isEmpty would throw; that is why every string field starts as "".
         */
        static void writeStrings(CodedOutputByteBufferNano output, int firstField, String... values) throws IOException {
            for (int i = 0; i < values.length; i++) {
                if (!values[i].isEmpty()) output.writeString(firstField + i, values[i]);
            }
        }

        /**
         * Applies the same skip rule and numbering as writeStrings, so the computed size matches
         * what is written.
         */
        static int stringsSize(int firstField, String... values) {
            int size = 0;
            for (int i = 0; i < values.length; i++) {
                if (!values[i].isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(firstField + i, values[i]);
            }
            return size;
        }
    }
}
