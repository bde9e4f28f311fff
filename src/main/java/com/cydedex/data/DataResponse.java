package com.cydedex.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Response of the face-recognition queries (app/api/FaceApi), read with Gson: "data" holds the
 * devices with face recognition, the registered people and the faces not yet registered.
 * The lists hold the most specific element classes that their readers cast to.
 */
public class DataResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private FaceQueryData data;

    public FaceQueryData getData() {
        return data;
    }

    public static class FaceQueryData implements Serializable {
        private static final long serialVersionUID = 1L;

        private List<FaceDevice> devlist = new ArrayList<>();
        private List<RegisteredFace> regfacemember = new ArrayList<>();
        private List<UnregisteredFace> noregfacemember = new ArrayList<>();
        /** How many faces the devices have recognized so far (FaceDectectAddActivity offers to clear them). */
        private int recognitionnum;

        public int getRecognitionnum() {
            return recognitionnum;
        }

        /** Elements are {@link FaceDevice}. */
        public List getDevlist() {
            return devlist;
        }

        /** Elements are {@link RegisteredFace}. */
        public List getRegfacemember() {
            return regfacemember;
        }

        /** Elements are {@link UnregisteredFace}. */
        public List getNoregfacemember() {
            return noregfacemember;
        }

        /** A device and its face-recognition state. */
        public static class DeviceInfo implements Serializable {
            private static final long serialVersionUID = 1L;
            private String physical_id;
            private String device_name;
            private String pic_url;
            private int type;
            private int status;
            private int ipenable;
            private int if_cvr;
            private int faceswitch;

            public String getPhysical_id() {
                return physical_id;
            }

            public String getDevice_name() {
                return device_name;
            }

            public String getPic_url() {
                return pic_url;
            }

            public int getType() {
                return type;
            }

            public int getStatus() {
                return status;
            }

            public int getIpenable() {
                return ipenable;
            }

            public int getIf_cvr() {
                return if_cvr;
            }

            public int getFaceswitch() {
                return faceswitch;
            }

            public void setFaceswitch(int faceswitch) {
                this.faceswitch = faceswitch;
            }
        }

        public static class FaceDevice extends DeviceInfo {
            private static final long serialVersionUID = 1L;
        }

        /** A registered person: name, portrait and the face pictures kept for them. */
        public static class DeviceFace implements Serializable {
            private static final long serialVersionUID = 1L;
            private String people_id;
            private String face_name;
            private String photo_url;
            private List<String> face_url = new ArrayList<>();

            public String getPeople_id() {
                return people_id;
            }

            public String getFace_name() {
                return face_name;
            }

            public void setFace_name(String face_name) {
                this.face_name = face_name;
            }

            public String getPhoto_url() {
                return photo_url;
            }

            public void setPhoto_url(String photo_url) {
                this.photo_url = photo_url;
            }

            public List<String> getFace_url() {
                return face_url;
            }
        }

        public static class RegisteredFace extends DeviceFace {
            private static final long serialVersionUID = 1L;
        }

        /** Face pictures of a person not yet registered, with their ids. */
        public static class FaceMember implements Serializable {
            private static final long serialVersionUID = 1L;
            private List<String> face_url = new ArrayList<>();
            private List<String> face_id = new ArrayList<>();

            public List<String> getFace_url() {
                return face_url;
            }

            public List<String> getFace_id() {
                return face_id;
            }
        }

        public static class UnregisteredFace extends FaceMember {
            private static final long serialVersionUID = 1L;
        }
    }
}
